package kr.co.lanleto.companity.org.loader;

/**
 * Glide model for a file kept by the file service: FileStreamLoader posts a download request for
 * the file's name, in the folder its type ("THUMB", "PROFILE" or "BACKGROUND") names, to the url.
 */
public class FileRequest {

    private String fileName;
    private String type;
    private String url;

    public FileRequest(String fileName, String type, String url) {
        this.fileName = fileName;
        this.type = type;
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
