package kr.co.lanleto.companity.org.model;

import java.io.Serializable;

public class FileRecord implements Serializable {

    /**
     * length and offset are not set here and stay 0 until setLength and setOffset are called.
     */
    public FileRecord(int id, String title, int size, String strFileCreate, String url)
    {
        this.id = id;
        this.title = title;
        this.size = size;
        this.url = url;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getUrl() {
        return url;
    }

    public void setTag(String tag) {
    }

    public int getLength() {
        return length;
    }

    private int id;

    private String title;

    public int getOffset() {
        return offset;
    }

    private int size;
    private int length;
    private int offset;
    private String url;

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }


    /**
     * Equality depends only on id. Title, size, url, length and offset are ignored, and anything
     * that is not a FileRecord, including null, compares unequal.
     */
    public boolean equals(Object object)
    {
        boolean sameSame = false;

        if (object instanceof FileRecord)
        {
            sameSame = ((FileRecord) object).getId() == this.id;
        }

        return sameSame;
    }

    public int hashCode()
    {
        return id;
    }
}
