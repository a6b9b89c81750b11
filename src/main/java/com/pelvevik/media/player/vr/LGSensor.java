/*
 * Turns device orientation sensor events into rotation angles and pushes them to the player
 * through setHmdRotate. start unregisters any earlier listener, allocates the per-length value
 * buffers and registers one listener. It prefers a rotation-vector sensor and falls back to the
 * accelerometer plus the magnetic field. Each event becomes degree angles in dgreeRotationXYZ,
 * which rotateBySensor maps to the player's rotation. pause and resume only change mCurrentState
 * and leave the listener registered.
 */
package com.pelvevik.media.player.vr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class LGSensor {
    private static final int STATE_IDLE = 0;
    private static final int STATE_PAUSE = 1;
    private static final int STATE_RESUME = 3;
    private static final int STATE_START = 2;
    /**
     * Slot n holds an array of length n+1, so each event length gets a buffer of its exact size.
     * The slots are null until start fills them.
     */
    float[][] floatStore = new float[12][];
    private float[] rotation;
    private float[] orientation;
    private float[] dgreeRotationXYZ;
    private SensorManager mSensorManager;
    private float rotateX;
    private float rotateY;
    private float rotateZ;
    private float lastX;
    private float lastY;
    /**
     * Baseline subtracted from each reading; only ever set to zeros here.
     */
    private float[] initRoatate;
    /**
     * Set by start so that the first event after it resets the baseline instead of rotating.
     */
    private boolean bInit;
    private boolean bInitByHandle;
    private ILGVRPlayer mPlayer;
    private Context mContext;
    private int mCurrentState;
    private final SensorEventListener mListener;
    
    public LGSensor(Context context, ILGVRPlayer player) {
        this.rotation = new float[16];
        this.orientation = new float[3];
        this.dgreeRotationXYZ = new float[3];
        this.mSensorManager = null;
        this.rotateX = 0.0F;
        this.rotateY = 0.0F;
        this.rotateZ = 0.0F;
        this.lastX = 0.0F;
        this.lastY = 0.0F;
        this.initRoatate = new float[3];
        this.bInit = false;
        this.bInitByHandle = false;
        this.mPlayer = null;
        this.mContext = null;
        this.mCurrentState = LGSensor.STATE_IDLE;
        this.mListener = new SensorEventListener() {
            // Kept across events because getRotationMatrix needs the latest reading of both
            // sensors together.
            float[] accelerometerValues = new float[3];
            float[] magneticValues = new float[3];

            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
            
            @SuppressLint("NewApi")
            public void onSensorChanged(SensorEvent event) {
                int type = event.sensor.getType();
                // Events other than the two rotation vectors are treated as accelerometer or
                // magnetic input.
                if(type == Sensor.TYPE_GAME_ROTATION_VECTOR || type == Sensor.TYPE_ROTATION_VECTOR) {
                    float[] length = event.values;
                    // Empty events and events with more than 12 values are ignored, since
                    // floatStore has no slot for them.
                    if(length.length >= 1 && length.length <= 12) {
                        float[] val = LGSensor.this.floatStore[length.length - 1];

                        int i;
                        for(i = 0; i < length.length; ++i) {
                            val[i] = length[i];
                        }

                        // The copy has exactly the event's length, so the vector call sees the
                        // same component count the sensor sent.
                        SensorManager.getRotationMatrixFromVector(LGSensor.this.rotation, val);
                        SensorManager.getOrientation(LGSensor.this.rotation, LGSensor.this.orientation);

                        // getOrientation gives azimuth, pitch and roll in radians at indices 0, 1
                        // and 2, and index 1 here takes roll.
                        LGSensor.this.dgreeRotationXYZ[0] = (float)Math.toDegrees(LGSensor.this.orientation[1]);
                        LGSensor.this.dgreeRotationXYZ[1] = (float)Math.toDegrees(LGSensor.this.orientation[2]);
                        LGSensor.this.dgreeRotationXYZ[2] = (float)Math.toDegrees(LGSensor.this.orientation[0]);
                        LGSensor.this.rotateBySensor(LGSensor.this.dgreeRotationXYZ);
                    }
                } else {
                    if(type == Sensor.TYPE_ACCELEROMETER) {
                        // A copy is kept so the stored reading stays fixed until the next event of
                        // that type.
                        this.accelerometerValues = event.values.clone();
                    } else if(type == Sensor.TYPE_MAGNETIC_FIELD) {
                        this.magneticValues = event.values.clone();
                    }

                    float[] val1 = new float[9];
                    float[] values = new float[3];
                    // Returns false when no matrix can be formed, for example while one of the two
                    // arrays still holds its initial zeros, and the event is then dropped.
                    if(!SensorManager.getRotationMatrix(val1, (float[])null, this.accelerometerValues, this.magneticValues)) {
                        return;
                    }
                    SensorManager.getOrientation(val1, values);
                    // Index 0 takes pitch and index 2 azimuth, the same as the rotation-vector
                    // branch.
                    LGSensor.this.dgreeRotationXYZ[2] = (float)Math.toDegrees(values[0]);
                    LGSensor.this.dgreeRotationXYZ[1] = (float)Math.toDegrees(values[2]);
                    LGSensor.this.dgreeRotationXYZ[0] = (float)Math.toDegrees(values[1]);
                    LGSensor.this.rotateBySensor(LGSensor.this.dgreeRotationXYZ);
                }

            }
        };
        this.mPlayer = player;
        this.mContext = context;
    }

    private void reset() {
        this.rotateX = 0.0F;
        this.rotateY = 0.0F;
        this.rotateZ = 0.0F;
        this.lastX = 0.0F;
        this.lastY = 0.0F;
    }

    /**
     * Maps roll to the player's first angle shifted by 90 degrees and negated azimuth to the
     * second. For example, roll 30 and azimuth 45 with a zero baseline give setHmdRotate(120, -45,
     * 0).
     */
    private void rotateBySensor(float[] dgreeRotationXYZ) {
        if(this.bInit) {
            // The first event after start only clears the baseline and is not forwarded to the
            // player.
            this.bInit = false;

            for(int i = 0; i < 3; ++i) {
                this.initRoatate[i] = 0.0F;
            }

        } else {
            this.rotateY = dgreeRotationXYZ[1];
            this.rotateY -= this.initRoatate[1];
            this.rotateY += 90.0F;
            this.rotateX = dgreeRotationXYZ[2];
            this.rotateX -= this.initRoatate[2];
            this.rotateX = -this.rotateX;
            this.mPlayer.setHmdRotate(this.rotateY, this.rotateX, 0.0F);
        }
    }

    public void pause() {
        this.mCurrentState = STATE_PAUSE;

    }
    
    public void resume() {
        this.mCurrentState= STATE_RESUME;
    }

    @SuppressLint({"InlinedApi"})
    public void start() {
        // Unregisters any listener from an earlier start so events are not delivered twice. On the
        // very first start mSensorManager is still null, and stop catches the exception that
        // follows.
        this.stop();
        this.reset();
        this.bInit = true;
        this.bInitByHandle = true;
        this.mCurrentState = STATE_START;

        // Buffers must exist before registering, because the listener indexes floatStore on the
        // first event.
        for(int i = 0; i < 12; ++i) {
            this.floatStore[i] = new float[i + 1];
        }
        SensorManager manager;
        try {
            this.mSensorManager = (SensorManager)this.mContext.getSystemService(Context.SENSOR_SERVICE);
            boolean registered = false;
            manager = this.mSensorManager;
            // Preference order is game rotation vector, then rotation vector, then accelerometer
            // plus magnetic field.
            Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            // registerListener returns false when the sensor is null, meaning the device lacks it,
            // which moves on to the next choice.
            registered = this.mSensorManager.registerListener(this.mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            if(!registered) {
                manager = this.mSensorManager;
                sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                registered = this.mSensorManager.registerListener(this.mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

            if(!registered) {
                manager = this.mSensorManager;
                sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // Both are registered because the fallback branch of the listener needs
                // accelerometer and magnetic readings together.
                manager.registerListener(this.mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                sensor = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                manager.registerListener(this.mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        } catch (Exception e) {
            ;
        }

    }

    public void stop() {
        this.mCurrentState = STATE_IDLE;
        try {
        this.mSensorManager.unregisterListener(this.mListener);
    } catch (Exception e) {
        ;
    }

    }
}
