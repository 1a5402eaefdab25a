package com.wellelia.yyc_doctor.api;

import android.view.View;
import android.widget.AdapterView;

/**
 * Row click of RefreshListView; position counts the header rows.
 */
public interface OnRefreshListViewItemClick {

    void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
