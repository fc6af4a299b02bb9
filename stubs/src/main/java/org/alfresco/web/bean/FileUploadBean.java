// Stand-in for the host's FileUploadBean: the file last uploaded, kept in the session under
// FILE_UPLOAD_BEAN_NAME by the upload servlet (here WebClient.upload).
package org.alfresco.web.bean;

import java.io.File;
import java.io.Serializable;

public class FileUploadBean implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String FILE_UPLOAD_BEAN_NAME = "alfresco.UploadBean";

    private File file;
    private String fileName;

    /** The uploaded content, in a temporary file. */
    public File getFile() { return file; }

    public void setFile(File file) { this.file = file; }

    /** The name the file had on the user's machine. */
    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }
}
