// Stand-in for the host's FileExistsException: the folder already holds a file or folder of that name.
package org.alfresco.service.cmr.model;

public class FileExistsException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FileExistsException(String name)
    {
        super("A file or folder named " + name + " already exists");
    }
}
