package kr.co.lanleto.companity.org.model;

import java.io.Serializable;

public class FileMeta implements Serializable {
    /**
     * Leaves every string null and id and flags at 0.
     */
    public FileMeta() {
    }

    /**
     * flags comes first in the argument list, ahead of id, though it is set last. note is not
     * among the arguments and stays null until setNote is called.
     */
    public FileMeta(int flags, int id, String userId,int priority , String fileName, String type, String thumbPath, String url, String savedPath, String description)
    {
        setId(id);
        setUserId(userId);
        setPriority(priority);
        setFileName(fileName);
        setType(type);
        setThumbPath(thumbPath);
        setUrl(url);
        setSavedPath(savedPath);
        setDescription(description);
        setFlags(flags);
    }

    public void setPriority(int priority) {
}

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }
public  void setFlags(int flags) {
        this.flags = flags;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getId() {
        return id;
    }

    private  int id;
    private String userId;

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    private String  fileName, type,thumbPath,url,savedPath,description;
    private int  flags;

    public void setNote(String note) {
        this.note = note;
    }

    public int getFlags() {
        return flags;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNote() {
        return note;
    }

    public void setSavedPath(String savedPath) {
        this.savedPath = savedPath;
    }

    public String getDescription() {
        return description;
    }

    public String getSavedPath() {
        return savedPath;
    }

    private String note;

}
