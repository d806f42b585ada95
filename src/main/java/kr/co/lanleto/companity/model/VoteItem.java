package kr.co.lanleto.companity.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One vote option. In a schedule paper the title is the option code "1" to "4". Rows that
 * VoteAdapter adds below the options (add option, close vote) carry only their view type.
 */
public class VoteItem implements Serializable {

    private int voteId;
    private String voteTitle;
    private int voteCount;
    // null when the option has no limit.
    private Integer voteLimit;
    private boolean voted;
    private ArrayList<AttachmentItem> attachments;
    // Picked date (epoch milliseconds) of a date option.
    private Long date;
    // "text" or "date", for an option being added.
    private String type;
    private int viewType;

    public int getVoteId() {
        return voteId;
    }

    public void setVoteId(int voteId) {
        this.voteId = voteId;
    }

    public String getVoteTitle() {
        return voteTitle;
    }

    public void setVoteTitle(String voteTitle) {
        this.voteTitle = voteTitle;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public Integer getVoteLimit() {
        return voteLimit;
    }

    public void setVoteLimit(Integer voteLimit) {
        this.voteLimit = voteLimit;
    }

    public boolean isVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public ArrayList<AttachmentItem> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<AttachmentItem> attachments) {
        this.attachments = attachments;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
