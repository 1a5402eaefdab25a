/*
 * Shows a two-button dialog with the choose_photo_dialog layout. onCreate points both buttons at
 * onClick, which closes the dialog and then calls the camera or album method of the
 * PhotoDialogClickListener given to the constructor.
 */
package com.wellelia.yyc_doctor.weight.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.PhotoDialogClickListener;

/**
 * Offers the camera or the album for a new photo. Every button closes the dialog.
 */
public class ChoosePhotoDialog extends Dialog implements View.OnClickListener {

    private PhotoDialogClickListener photoDialogClickListener;

    public ChoosePhotoDialog(Context context, PhotoDialogClickListener photoDialogClickListener) {
        super(context, R.style.dialog);
        this.photoDialogClickListener = photoDialogClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_photo_dialog);
        findViewById(R.id.choose_photo_camera).setOnClickListener(this);
        findViewById(R.id.choose_photo_album).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the callback, so the dialog is already closed when the listener opens
        // the camera or the album.
        dismiss();
        switch (v.getId()) {
            case R.id.choose_photo_camera:
                photoDialogClickListener.onTackPhoto();
                break;
            case R.id.choose_photo_album:
                photoDialogClickListener.onAlbumChoose();
                break;
            // Only the two wired buttons reach onClick, so this branch only closes the dialog.
            default:
                break;
        }
    }
}
