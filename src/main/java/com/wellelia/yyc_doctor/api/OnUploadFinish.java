package com.wellelia.yyc_doctor.api;

/**
 * Called by UploadDialog when the user confirms after all uploads ended.
 */
public interface OnUploadFinish {

    void finish(int successCount, int errorCount);
}
