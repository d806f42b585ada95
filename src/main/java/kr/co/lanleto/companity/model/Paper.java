/*
 * Plain holder of one paper's fields, each with a setter and a getter except empSeq, pgmSeq and
 * archivedTime, which are only written here. The collection setters keep the list and maps as they
 * are passed, and the getters return those same objects, so changes made through either side
 * change the paper in place. Equality and hashing use paperId alone, so a set of papers keeps one
 * entry per id however the other fields differ.
 */
package kr.co.lanleto.companity.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * One paper (notice, schedule or vote) as PaperHelper parses it from a server record or document.
 * Dates are kept as display strings ("yyyy/MM/dd HH:mm" in the device zone); updatedTime and
 * seenTime are epoch milliseconds. Passed between screens in Bundles, so it is Serializable.
 */
public class Paper implements Serializable {

    private String paperId;
    private String createdBy;
    private String createdByName;
    private String receiverName;
    private boolean hasOtherReceivers;
    private String content;
    private String empSeq;
    private String pgmSeq;
    private int paperType;
    private boolean pinned;
    private boolean hidden;
    private boolean official;
    private boolean hasVoteLimit;
    private boolean multipleSelection;
    private boolean canAddItem;
    /**
     * Holds the model AttachmentItem, which is Serializable, so the list travels inside a Bundle
     * together with the paper. A new field of a type that is not Serializable would make the paper
     * fail to serialize.
     */
    private ArrayList<AttachmentItem> attachments;
    // Reaction value per user id, and the reacting users by user id.
    private HashMap<String, Integer> feedbackValues;
    /**
     * Both feedback maps are set separately, and nothing in this class keeps their key sets in
     * step.
     */
    private HashMap<String, FeedbackItem> feedbacks;
    /**
     * The count is stored on its own and is not computed from either feedback map.
     */
    private int feedbackCount;
    private int voteVisibilityType;
    private int voteItemType;
    // Vote options keyed by their vote id.
    private HashMap<String, VoteItem> voteItems;
    /**
     * The closing time is kept as a display string; voteClosed is a separate stored flag that is
     * not derived from it here.
     */
    private String voteClosingTime;
    private String createdDate;
    private String updatedDate;
    /**
     * updatedTime and updatedDate are set separately, and setting one leaves the other unchanged.
     */
    private long updatedTime;
    private String archivedTime;
    private long seenTime;
    private boolean voteClosed;
    private boolean notifyEnabled;
    private boolean opinionEnabled;
    private String remarks;
    private String remarkScript;
    private String updateType;

    public String getPaperId() {
        return paperId;
    }

    public void setPaperId(String paperId) {
        this.paperId = paperId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public boolean hasOtherReceivers() {
        return hasOtherReceivers;
    }

    public void setHasOtherReceivers(boolean hasOtherReceivers) {
        this.hasOtherReceivers = hasOtherReceivers;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEmpSeq(String empSeq) {
        this.empSeq = empSeq;
    }

    public void setPgmSeq(String pgmSeq) {
        this.pgmSeq = pgmSeq;
    }

    public int getPaperType() {
        return paperType;
    }

    public void setPaperType(int paperType) {
        this.paperType = paperType;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isOfficial() {
        return official;
    }

    public void setOfficial(boolean official) {
        this.official = official;
    }

    public boolean hasVoteLimit() {
        return hasVoteLimit;
    }

    public void setHasVoteLimit(boolean hasVoteLimit) {
        this.hasVoteLimit = hasVoteLimit;
    }

    public boolean isMultipleSelection() {
        return multipleSelection;
    }

    public void setMultipleSelection(boolean multipleSelection) {
        this.multipleSelection = multipleSelection;
    }

    public boolean canAddItem() {
        return canAddItem;
    }

    public void setCanAddItem(boolean canAddItem) {
        this.canAddItem = canAddItem;
    }

    public ArrayList<AttachmentItem> getAttachments() {
        return attachments;
    }

    /**
     * The list is stored without copying, so the caller and the paper share it.
     */
    public void setAttachments(ArrayList<AttachmentItem> attachments) {
        this.attachments = attachments;
    }

    public HashMap<String, Integer> getFeedbackValues() {
        return feedbackValues;
    }

    public void setFeedbackValues(HashMap<String, Integer> feedbackValues) {
        this.feedbackValues = feedbackValues;
    }

    public HashMap<String, FeedbackItem> getFeedbacks() {
        return feedbacks;
    }

    public void setFeedbacks(HashMap<String, FeedbackItem> feedbacks) {
        this.feedbacks = feedbacks;
    }

    public int getFeedbackCount() {
        return feedbackCount;
    }

    public void setFeedbackCount(int feedbackCount) {
        this.feedbackCount = feedbackCount;
    }

    public int getVoteVisibilityType() {
        return voteVisibilityType;
    }

    public void setVoteVisibilityType(int voteVisibilityType) {
        this.voteVisibilityType = voteVisibilityType;
    }

    public int getVoteItemType() {
        return voteItemType;
    }

    public void setVoteItemType(int voteItemType) {
        this.voteItemType = voteItemType;
    }

    public HashMap<String, VoteItem> getVoteItems() {
        return voteItems;
    }

    public void setVoteItems(HashMap<String, VoteItem> voteItems) {
        this.voteItems = voteItems;
    }

    public String getVoteClosingTime() {
        return voteClosingTime;
    }

    public void setVoteClosingTime(String voteClosingTime) {
        this.voteClosingTime = voteClosingTime;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setArchivedTime(String archivedTime) {
        this.archivedTime = archivedTime;
    }

    public long getSeenTime() {
        return seenTime;
    }

    public void setSeenTime(long seenTime) {
        this.seenTime = seenTime;
    }

    public boolean isVoteClosed() {
        return voteClosed;
    }

    public void setVoteClosed(boolean voteClosed) {
        this.voteClosed = voteClosed;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public boolean isOpinionEnabled() {
        return opinionEnabled;
    }

    public void setOpinionEnabled(boolean opinionEnabled) {
        this.opinionEnabled = opinionEnabled;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getRemarkScript() {
        return remarkScript;
    }

    public void setRemarkScript(String remarkScript) {
        this.remarkScript = remarkScript;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    /** A paper is one paper by its paper id, whichever copy of it the server answered. */
    @Override
    public boolean equals(Object o) {
        // Under Objects.equals, two papers that both have a null id are equal to each other.
        return o instanceof Paper && Objects.equals(paperId, ((Paper) o).paperId);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: the same paperId gives the same hash, and a null id hashes to
        // 0.
        return Objects.hashCode(paperId);
    }
}
