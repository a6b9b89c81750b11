// Stand-in for com.pelvevik.media.player.IjkMediaPlayer, the native media player whose library RtcLib
// loads. Only loadLibrary() is called. This build has no native library, so there is nothing to load.
package com.pelvevik.media.player;

public class IjkMediaPlayer {

    public static void loadLibrary() {
    }
}
