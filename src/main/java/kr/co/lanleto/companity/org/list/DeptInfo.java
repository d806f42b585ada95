package kr.co.lanleto.companity.org.list;

/**
 * A department row of the organisation list: its seq, its name, and whether it has employees to
 * show when it is opened.
 */
public class DeptInfo {
    private int seq;
    private String name;
    private boolean expandable;

    public DeptInfo(int seq, String name, boolean expandable) {
        this.seq = seq;
        this.name = name;
        this.expandable = expandable;
    }

    public int getSeq() {
        return seq;
    }

    public String getName() {
        return name;
    }

    public boolean isExpandable() {
        return expandable;
    }
}
