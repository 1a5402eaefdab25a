package com.wellelia.yyc_doctor.info;

/**
 * The logged-in doctor, kept for the whole process and persisted by DataCache.
 * userId -1 means nobody is logged in; strings are never null.
 */
public class PersonalInfo {

    private static PersonalInfo instance = new PersonalInfo();

    private int userId = -1;
    private int hid;
    private int type;
    private int category;
    private int integral;
    private int level;
    private int sex;
    private String name = "";
    private String title = "";
    private String phoneNumber = "";
    private String photo = "";
    private String description = "";
    private String birthday = "";
    private String workDay = "";
    private String password = "";
    private String rongToken = "";
    private boolean connectRongSuccess;

    private PersonalInfo() {
    }

    public static PersonalInfo getInstance() {
        return instance;
    }

    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getHid() {
        return hid;
    }

    public void setHid(int hid) {
        this.hid = hid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = notNull(name);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = notNull(title);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = notNull(phoneNumber);
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = notNull(photo);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = notNull(description);
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = notNull(birthday);
    }

    public String getWorkDay() {
        return workDay;
    }

    public void setWorkDay(String workDay) {
        this.workDay = notNull(workDay);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = notNull(password);
    }

    public String getRongToken() {
        return rongToken;
    }

    public void setRongToken(String rongToken) {
        this.rongToken = notNull(rongToken);
    }

    public void setConnectRongSuccess(boolean connectRongSuccess) {
        this.connectRongSuccess = connectRongSuccess;
    }
}
