package kr.co.lanleto.companity.org.model;

import java.io.Serializable;

public class FileRecord implements Serializable {

    /**
     * row and offset are not set here and stay 0 until setRow and setOffset are called.
     */
    public FileRecord(int id, String title, int parentSeq, String level, String begDate)
    {
        this.id = id;
        this.title = title;
        this.parentSeq = parentSeq;
        this.begDate = begDate;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getBegDate() {
        return begDate;
    }

    public void setLevel(String level) {
    }

    public int getRow() {
        return row;
    }

    private int id;

    private String title;

    public int getOffset() {
        return offset;
    }

    private int parentSeq;
    private int row;
    private int offset;
    private String begDate;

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

    public int getParentSeq()
    {
        return parentSeq;
    }

    public void setParentSeq(int parentSeq)
    {
        this.parentSeq = parentSeq;
    }

    public void setBegDate(String begDate)
    {
        this.begDate = begDate;
    }


    /**
     * Equality depends only on id. The other fields are ignored, and anything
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
