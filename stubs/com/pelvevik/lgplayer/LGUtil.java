// Stand-in for com.pelvevik.lgplayer.LGUtil of the native LG player, which is not in this tree.
// Only getIsLoadLibrary() is called: it tells whether the player's native library is to be loaded.
// This build carries no native library, so the answer is false.
package com.pelvevik.lgplayer;

public class LGUtil {

    private static boolean isLoadLibrary = false;

    public static boolean getIsLoadLibrary() {
        return isLoadLibrary;
    }
}
