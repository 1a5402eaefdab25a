// Stand-in for io.rong.imlib.model.UserInfo of the Rong Cloud IM SDK (an outside IM service that
// cannot be had here): the user shown in a chat.
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {

    private String userId;
    private String name;
    private Uri portraitUri;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
    }
}
