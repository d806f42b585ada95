/*
 * Serializable holder of one user's EmpSeq, name, picture URL, department and the two
 * initial-sound strings, together with the on and selected flags that screens set and read back.
 * deptSeq can only be written; each other field has a getter that returns the stored value.
 */
package kr.co.lanleto.companity.model;

import java.io.Serializable;

/**
 * One company user as a reaction author, paper receiver or receiver candidate. Two items are
 * equal when their EmpSeq is, so list lookups find a user by EmpSeq alone.
 */
public class FeedbackItem implements Serializable {

    private String empSeq;
    private String userName;
    private String imageUrl;
    /**
     * This class has no getter for deptSeq.
     */
    private int deptSeq;
    private String deptName;
    private String userNameInitialSound;
    private String deptNameInitialSound;
    private boolean on;
    private boolean selected;

    public String getEmpSeq() {
        return empSeq;
    }

    public void setEmpSeq(String empSeq) {
        this.empSeq = empSeq;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDeptSeq(int deptSeq) {
        this.deptSeq = deptSeq;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getUserNameInitialSound() {
        return userNameInitialSound;
    }

    public void setUserNameInitialSound(String userNameInitialSound) {
        this.userNameInitialSound = userNameInitialSound;
    }

    public String getDeptNameInitialSound() {
        return deptNameInitialSound;
    }

    public void setDeptNameInitialSound(String deptNameInitialSound) {
        this.deptNameInitialSound = deptNameInitialSound;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        // An item whose EmpSeq is null equals no item, not even itself, so contains or remove
        // cannot find it. Two items with the same EmpSeq match even when their names or flags
        // differ.
        return obj instanceof FeedbackItem && empSeq != null && empSeq.equals(((FeedbackItem) obj).empSeq);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: items with the same EmpSeq hash alike, and a null EmpSeq
        // hashes to 0.
        return empSeq == null ? 0 : empSeq.hashCode();
    }
}
