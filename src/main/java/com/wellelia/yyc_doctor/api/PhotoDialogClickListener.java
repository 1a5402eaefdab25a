package com.wellelia.yyc_doctor.api;

/**
 * Choice made in ChoosePhotoDialog: the gallery or the camera.
 */
public interface PhotoDialogClickListener {

    void onAlbumChoose();

    void onTackPhoto();
}
