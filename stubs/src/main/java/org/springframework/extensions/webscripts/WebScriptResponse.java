// Stand-in for the web-script framework's WebScriptResponse: where a web script writes its answer.
package org.springframework.extensions.webscripts;

import java.io.IOException;
import java.io.Writer;

public interface WebScriptResponse
{
    Writer getWriter() throws IOException;

    void setContentType(String contentType);
}
