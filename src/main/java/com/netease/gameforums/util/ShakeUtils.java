/*
 * Listens for accelerometer readings and, when any axis exceeds a fixed magnitude, logs the three
 * values, vibrates the device and shows a bottom toast in the given activity.
 */
package com.netease.gameforums.util;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.netease.gameforums.ui.widget.GSToastBottom;

/**
 * @ClassName: ShakeUtils
 * 
 * 用此类能够屏蔽轻度晃动，剧烈晃动时震动并提示
 * 构建实例后，sensorManager.registerListener(yourShakeUtils,
 * sensorManager
 * .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_UI);
 * 
 */
public class ShakeUtils implements SensorEventListener {

	private Activity mContext = null;
	
	/**
	 * The activity supplies the vibrator service and is the toast's context.
	 */
	public ShakeUtils(Activity context) {
		//初始化
		mContext = context;
	}
	
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER ) {
			// Android reports acceleration in m/s² including gravity (about 9.8 at rest), so 17 on
			// any axis passes over holding and light movement; every event above it triggers
			// again, with no pause between.
			if( (Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math.abs(values[2]) > 17) ){
                
				Log.i("sensor x ", "============ values[0] = " + values[0]);
                Log.i("sensor y ", "============ values[1] = " + values[1]);
                Log.i("sensor z ", "============ values[2] = " + values[2]);

                //震动
                Vibrator vibrator = (Vibrator) mContext.getSystemService(Activity.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
                //toast
                new GSToastBottom(mContext, "哎呀，别摇了啦", Toast.LENGTH_SHORT).show();
            }
		}
	}
}
