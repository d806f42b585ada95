package kr.co.lanleto.companity.model;

/**
 * A section of the receiver picker: a header with a title, or a recent group of receivers whose
 * display names are filled in slot by slot, each at its EmpSeq's position.
 */
public class MemberGroup {

    private String title;
    private String[] empSeqs;
    private String[] displayNames;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String[] getEmpSeqs() {
        return empSeqs;
    }

    public void setEmpSeqs(String[] empSeqs) {
        this.empSeqs = empSeqs;
        this.displayNames = new String[empSeqs.length];
    }

    public String[] getDisplayNames() {
        return displayNames;
    }
}
