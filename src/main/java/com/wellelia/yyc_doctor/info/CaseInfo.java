package com.wellelia.yyc_doctor.info;

import java.util.ArrayList;

/**
 * One case discussion. getImageUrls returns the case's own list, which callers fill.
 */
public class CaseInfo {

    private ArrayList<String> imageUrls = new ArrayList<String>();

    private int caseId;
    private int category;
    private String title = "";
    private String content = "";
    private String publishTime = "";
    private int commentCount;
    private String publishDoctor = "";
    private int publishDoctorId;
    private String doctorImageUrl = "";

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public int getCaseId() {
        return caseId;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getPublishDoctor() {
        return publishDoctor;
    }

    public void setPublishDoctor(String publishDoctor) {
        this.publishDoctor = publishDoctor;
    }

    public void setPublishDoctorId(int publishDoctorId) {
        this.publishDoctorId = publishDoctorId;
    }

    public String getDoctorImageUrl() {
        return doctorImageUrl;
    }

    public void setDoctorImageUrl(String doctorImageUrl) {
        this.doctorImageUrl = doctorImageUrl;
    }
}
