package kr.co.lanleto.companity.model.board;

/**
 * One attachment of a board post, a row of _SCAAttachFileQuery. Only the values that
 * BoardDetailFragment reads back are kept. FilePath is the server folder with backslashes, which
 * is also where the app keeps its copies under the cache folder.
 */
public class AttachmentItem
{
    private String attachSeq;
    private String attachNo;
    private String filePath;
    private String fileName;
    private String fileSize;
    private String constSeq;
    private String remark;
    private String uploadDate;

    /**
     * All parameters are Strings in the order of the _SCAAttachFileQuery columns that
     * BoardDetailFragment passes them in.
     */
    public AttachmentItem(String workingTag,
                          String attachSeq,
                          String attachNo,
                          String isRepFile,
                          String filePath,
                          String fileName,
                          String realFilePath,
                          String realFileName,
                          String fileExt,
                          String fileSize,
                          String constSeq,
                          String remark,
                          String uploadDate)
    {
        this.attachSeq = attachSeq;
        this.attachNo = attachNo;
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.constSeq = constSeq;
        this.remark = remark;
        this.uploadDate = uploadDate;
    }

    public String getAttachSeq() { return attachSeq; }

    public String getAttachNo() { return attachNo; }

    public String getFilePath() { return filePath; }

    public String getFileName() { return fileName; }

    public String getFileSize() { return fileSize; }

    public String getConstSeq() { return constSeq; }

    public String getRemark() { return remark; }

    public String getUploadDate() { return uploadDate; }
}
