package app.upload;

/**
 * What the file service reports for one upload: the name that was asked for, the name the file
 * was stored under (they differ when "upload" finds the name taken) and its size in bytes.
 */
public class UploadResult {
    private String fileName;
    private String realFileName;
    private int fileSize;

    public UploadResult(String fileName, String realFileName, int fileSize) {
        this.fileName = fileName;
        this.realFileName = realFileName;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public String getRealFileName() {
        return realFileName;
    }

    public int getFileSize() {
        return fileSize;
    }
}
