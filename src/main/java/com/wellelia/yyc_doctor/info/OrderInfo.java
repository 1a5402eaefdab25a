package com.wellelia.yyc_doctor.info;

/**
 * One order of a patient as the order lists show it.
 */
public class OrderInfo {

    private int id;
    private int uid;
    private int status;
    private String name = "";
    private String serviceName = "";
    private String nextTime = "";
    private String hosName = "";
    private int sid;
    private String createTime = "";
    private String updateTime = "";
    private int hid;
    private String hosImage = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getNextTime() {
        return nextTime;
    }

    public void setNextTime(String nextTime) {
        this.nextTime = nextTime;
    }

    public void setHosName(String hosName) {
        this.hosName = hosName;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setHid(int hid) {
        this.hid = hid;
    }

    public void setHosImage(String hosImage) {
        this.hosImage = hosImage;
    }
}
