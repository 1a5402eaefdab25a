package com.wellelia.yyc_doctor.api;

/**
 * Pull-down refresh and load-more events of RefreshListView.
 */
public interface OnRefreshListener {

    void onDownPullRefresh();

    void onLoadingMore();
}
