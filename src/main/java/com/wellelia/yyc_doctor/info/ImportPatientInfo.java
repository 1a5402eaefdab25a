package com.wellelia.yyc_doctor.info;

/**
 * One recommended (imported) patient; userId 0 means not yet an effective user.
 */
public class ImportPatientInfo {

    private int userId;
    private String name = "";
    private String phoneNumber = "";
    private String addTime = "";

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }
}
