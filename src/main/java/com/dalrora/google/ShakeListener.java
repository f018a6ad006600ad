/*
 * Detects shakes from the accelerometer and calls a registered callback. The constructor registers
 * the sensor immediately, and stop and start remove and re-add it. Each accepted sample is
 * compared with the previous one: the length of the change in acceleration is divided by the
 * elapsed milliseconds and scaled by 10000. When that speed reaches the threshold given to the
 * constructor, the callback fires.
 */
package com.dalrora.google;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class ShakeListener implements SensorEventListener {
    private long lastUpdateTime;
    /**
     * Events arriving less than 70 ms after the last accepted one are ignored.
     */
    private static final int UPTATE_INTERVAL_TIME = 70;//必须大于传感器更新频率
    private SensorManager sensorManager;
    private Sensor sensor;

    private float lastX;
    private  float lastY;
    private float lastZ;

    private OnShakeListenerCallBack onShakeListener;
    private Context mContext;

    private int m_SpeedShreshold;

    public ShakeListener(Context c,int speedShreshold){
        m_SpeedShreshold = speedShreshold;
        mContext = c;
        start();
    }

    public void start(){
        sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager !=null){
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if(sensor !=null){
            sensorManager.registerListener(this,sensor,SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop(){
        if(sensorManager!=null){
            // Removes this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        // lastUpdateTime starts at 0, so for the first event times is the full epoch milliseconds
        // and the computed speed is near zero.
        long times = currentTime- lastUpdateTime;
        if(times<UPTATE_INTERVAL_TIME){
            return;
        }
        lastUpdateTime = currentTime;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        //三个方向变化值
        float changeX = x - lastX;
        float changeY = y - lastY;
        float changeZ = z - lastZ;

        // Stored on every accepted sample, even below the threshold, so each change is measured
        // against the previous accepted sample.
        lastX = x;
        lastY = y;
        lastZ = z;

        // Example: a change of length 2 over 100 ms gives 2 / 100 * 10000 = 200.
        double speed = Math.sqrt((changeX * changeX + changeY * changeY + changeZ * changeZ)) /times * 10000.0;
        // The callback fires on each qualifying sample, so a sustained shake can trigger it about
        // every 70 ms.
        if(speed>=m_SpeedShreshold){//阀值cfg
            Log.i("Shake","摇动speed:" + speed + ",阈值:" + m_SpeedShreshold);
            onShakeListener.onShake();
        }
    }

    public void setOnShakeListener(OnShakeListenerCallBack onShakeListener) {
        this.onShakeListener = onShakeListener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface OnShakeListenerCallBack{
        void onShake();
    }

}
