// Stand-in for com.android.tedcoder.wkvideoplayer.dlna.service.DLNAService of the SuperVideoPlayer
// library (an outside Android library whose DLNA part needs a UPnP stack that cannot be had here):
// an empty service that searches for nothing.
package com.android.tedcoder.wkvideoplayer.dlna.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DLNAService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
