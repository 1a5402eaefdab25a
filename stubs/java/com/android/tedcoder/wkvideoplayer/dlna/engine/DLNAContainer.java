// Stand-in for com.android.tedcoder.wkvideoplayer.dlna.engine.DLNAContainer of the SuperVideoPlayer
// library (an outside Android library whose DLNA part needs a UPnP stack that cannot be had here):
// it finds no devices, so its device list stays empty.
package com.android.tedcoder.wkvideoplayer.dlna.engine;

import java.util.ArrayList;

public class DLNAContainer {

    private static final DLNAContainer instance = new DLNAContainer();

    private final ArrayList<Object> devices = new ArrayList<Object>();

    public static DLNAContainer getInstance() {
        return instance;
    }

    public synchronized void clear() {
        devices.clear();
    }
}
