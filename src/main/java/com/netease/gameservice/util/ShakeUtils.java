/*
 * Reacts to strong shakes reported by the accelerometer. When any axis exceeds the limit, it logs
 * all three readings, vibrates the device for 500 ms and shows a bottom toast asking the user to
 * stop.
 */
package com.netease.gameservice.util;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.netease.gameservice.ui.widget.GSToastBottom;

/**
 * 摇晃手机后的统一处理
 */
public class ShakeUtils implements SensorEventListener {

    private Activity mContext;

    public ShakeUtils(Activity context) {
        mContext = context;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        float[] values = event.values;

        if (type == Sensor.TYPE_ACCELEROMETER) {
            // Readings are in m/s² and include gravity (about 9.8), so 17 on any axis takes a real
            // jolt. Every event past the limit repeats the vibration and the toast.
            if (Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math.abs(values[2]) > 17) {

                Log.i("sensor x ", "============ values[0] = " + values[0]);
                Log.i("sensor y ", "============ values[1] = " + values[1]);
                Log.i("sensor z ", "============ values[2] = " + values[2]);

                Vibrator vibrator = (Vibrator) mContext.getSystemService(mContext.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
                new GSToastBottom(mContext, "哎呀，别摇了啦", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
