package com.wellelia.yyc_doctor.api;

/**
 * Tap on a page of the ad bar.
 */
public interface OnViewPagerClickListener {

    void onClick(int position);
}
