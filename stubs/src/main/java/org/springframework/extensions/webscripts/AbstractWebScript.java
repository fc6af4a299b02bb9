// Stand-in for the web-script framework's AbstractWebScript: base of Java-backed web scripts.
package org.springframework.extensions.webscripts;

public abstract class AbstractWebScript implements WebScript
{
}
