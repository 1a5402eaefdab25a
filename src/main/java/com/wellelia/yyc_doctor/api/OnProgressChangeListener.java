package com.wellelia.yyc_doctor.api;

/**
 * Progress of FileUploader: upDate while sending, then exactly one success or failed per file position.
 */
public interface OnProgressChangeListener {

    void upDate(long total, long current, int position);

    void success(int position);

    void failed(int position);
}
