// Stand-in for com.pelvevik.media.player.vr.ILGVRPlayer of the native VR player, which is not in this
// tree: the one member LGSensor calls.
package com.pelvevik.media.player.vr;

public interface ILGVRPlayer {

    void setHmdRotate(float rotateX, float rotateY, float rotateZ);
}
