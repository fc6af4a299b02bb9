// Stand-in for the host's FileNotFoundException: no file or folder at the name or path.
package org.alfresco.service.cmr.model;

public class FileNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FileNotFoundException(String path)
    {
        super("File or folder not found: " + path);
    }
}
