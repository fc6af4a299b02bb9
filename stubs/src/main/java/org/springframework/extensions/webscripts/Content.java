// Stand-in for the web-script framework's Content: the body of a request.
package org.springframework.extensions.webscripts;

import java.io.IOException;

public interface Content
{
    String getContent() throws IOException;
}
