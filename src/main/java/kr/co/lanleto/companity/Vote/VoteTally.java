package kr.co.lanleto.companity.Vote;

import java.io.Serializable;

/**
 * Vote counts: total, maxSelect and selected.
 */
public class VoteTally implements Serializable {
    int total;
    int maxSelect;
    int selected;

    public VoteTally() {
    }

    public VoteTally(int total, int maxSelect, int selected) {
        this.total = total;
        this.maxSelect = maxSelect;
        this.selected = selected;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getMaxSelect() {
        return maxSelect;
    }

    public void setMaxSelect(int maxSelect) {
        this.maxSelect = maxSelect;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Equal only when all three counts match; null and other types are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VoteTally) {
            VoteTally newVoteTally = (VoteTally)obj;
            if(newVoteTally.selected == selected&& newVoteTally.maxSelect==maxSelect && newVoteTally.total == total) {
                return true;
            }
        }
        return false;

    }

    @Override
    public int hashCode() {
        int result = total;
        result = 31 * result + maxSelect;
        result = 31 * result + selected;
        return result;
    }
}
