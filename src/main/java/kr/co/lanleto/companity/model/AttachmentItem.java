package kr.co.lanleto.companity.model;

import java.io.Serializable;

/**
 * One attachment of a paper or of a vote option: type "image", "video", "map", "link" or "event".
 * An event parsed from the server carries its begin and end as epoch milliseconds; an event being
 * edited carries a date (epoch milliseconds) and, unless it is all-day, a time of day
 * (milliseconds since midnight, null until chosen). AttachmentAdapter shows the first when it is
 * not 0 and the second otherwise.
 */
public class AttachmentItem implements Serializable {

    private String attachmentId;
    private String type;
    // Server URL of an image or video, or its local file path while it is not uploaded yet.
    private String mediaUrl;
    // Added on this device and not on the server yet.
    private boolean localFile;
    private boolean selected;
    private double latitude;
    private double longitude;
    private String locationName;
    private String pageTitle;
    private String pageSnippet;
    private String pageUrl;
    private String pageThumbnail;
    private String eventTitle;
    private boolean allDay;
    private long eventBeginTime;
    private long eventEndTime;
    private long startDate;
    private long endDate;
    private Integer startTimeOfDay;
    private Integer endTimeOfDay;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public boolean isLocalFile() {
        return localFile;
    }

    public void setLocalFile(boolean localFile) {
        this.localFile = localFile;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getPageSnippet() {
        return pageSnippet;
    }

    public void setPageSnippet(String pageSnippet) {
        this.pageSnippet = pageSnippet;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getPageThumbnail() {
        return pageThumbnail;
    }

    public void setPageThumbnail(String pageThumbnail) {
        this.pageThumbnail = pageThumbnail;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public long getEventBeginTime() {
        return eventBeginTime;
    }

    public void setEventBeginTime(long eventBeginTime) {
        this.eventBeginTime = eventBeginTime;
    }

    public long getEventEndTime() {
        return eventEndTime;
    }

    public void setEventEndTime(long eventEndTime) {
        this.eventEndTime = eventEndTime;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public Integer getStartTimeOfDay() {
        return startTimeOfDay;
    }

    public void setStartTimeOfDay(Integer startTimeOfDay) {
        this.startTimeOfDay = startTimeOfDay;
    }

    public Integer getEndTimeOfDay() {
        return endTimeOfDay;
    }

    public void setEndTimeOfDay(Integer endTimeOfDay) {
        this.endTimeOfDay = endTimeOfDay;
    }
}
