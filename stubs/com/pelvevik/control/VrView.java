// Stand-in for com.pelvevik.control.VrView, the VR-mode view of the native player, which is not in
// this tree. ControlView only creates, starts and stops it; with no VR renderer here it shows nothing.
package com.pelvevik.control;

import android.content.Context;

import com.pelvevik.lgplayer.ILGPlayer;

public class VrView {

    private ILGPlayer player;

    private final Context context;

    private boolean started = false;

    public VrView(ILGPlayer player, Context context) {
        this.player = player;
        this.context = context;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
        player = null;
    }
}
