package kr.co.lanleto.companity.org.model;

import java.io.Serializable;

public class DeptNode implements Serializable {

    /**
     * row and depth are not set here and stay 0 until setRow and setDepth are called.
     */
    public DeptNode(int id, String name, int parentSeq, String level, String begDate)
    {
        this.id = id;
        this.name = name;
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

    private String name;

    public int getDepth() {
        return depth;
    }

    private int parentSeq;
    private int row;
    private int depth;
    private String begDate;

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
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
     * that is not a DeptNode, including null, compares unequal.
     */
    public boolean equals(Object object)
    {
        boolean equal = false;

        if (object instanceof DeptNode)
        {
            equal = ((DeptNode) object).getId() == this.id;
        }

        return equal;
    }

    public int hashCode()
    {
        return id;
    }
}
