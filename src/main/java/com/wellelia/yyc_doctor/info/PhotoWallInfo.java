package com.wellelia.yyc_doctor.info;

/**
 * One photo of the photo wall: its absolute file path and whether it is chosen.
 */
public class PhotoWallInfo {

    private String photoPath;
    private boolean isChoose;

    public PhotoWallInfo(String photoPath, boolean isChoose) {
        this.photoPath = photoPath;
        this.isChoose = isChoose;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setIsChoose(boolean isChoose) {
        this.isChoose = isChoose;
    }
}
