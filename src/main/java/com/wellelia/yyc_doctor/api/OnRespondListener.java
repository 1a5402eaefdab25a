package com.wellelia.yyc_doctor.api;

import org.json.JSONObject;

/**
 * Answer of a RequestService request, delivered on the main thread with the url that was passed in.
 */
public interface OnRespondListener {

    void onSuccess(JSONObject response, String requestUrl);

    void onFailed(String requestUrl);
}
