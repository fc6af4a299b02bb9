// Stand-in for the web-script framework's WebScript: code answering the URLs of its descriptor.
package org.springframework.extensions.webscripts;

import java.io.IOException;

public interface WebScript
{
    void execute(WebScriptRequest req, WebScriptResponse res) throws IOException;
}
