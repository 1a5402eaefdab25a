package com.wellelia.yyc_doctor.info;

/**
 * One comment or reply under a video or a case. pcid 0 marks a top-level comment; hasNext is false only on the last row of a thread.
 */
public class CommentInfo {

    private int cid;
    private int uid;
    private int pcid;
    private String commentPeople = "";
    private String parentPeople = "";
    private String content = "";
    private String time = "";
    private String imageUrl = "";
    private boolean hasNext = true;

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getPcid() {
        return pcid;
    }

    public void setPcid(int pcid) {
        this.pcid = pcid;
    }

    public String getCommentPeople() {
        return commentPeople;
    }

    public void setCommentPeople(String commentPeople) {
        this.commentPeople = commentPeople;
    }

    public String getParentPeople() {
        return parentPeople;
    }

    public void setParentPeople(String parentPeople) {
        this.parentPeople = parentPeople;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
