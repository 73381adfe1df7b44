/*
 * Stand-in for the client of the phone's weather app, which is not part of this product and
 * can't be had here. The weather app publishes its current weather code as a sticky broadcast
 * (ACTION_WEATHER with the int extra EXTRA_WEATHER_TYPE). The controller reads the last one on
 * UpdateWeatherView() and, while registered, hands every new one to the callbacks.
 */
package com.oppo.realweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class RealWeatherController {
    public static final String ACTION_WEATHER = "com.oppo.realweather.WEATHER_CHANGED";
    public static final String EXTRA_WEATHER_TYPE = "weatherType";

    public interface RealWeatherCallbacks {
        void bindWeatherTypeChanged(int weatherType);

        void bindRealWeatherOnResume(int weatherType);
    }

    private final Context mContext;
    private RealWeatherCallbacks mCallbacks;
    private BroadcastReceiver mReceiver;

    public RealWeatherController(Context context) {
        mContext = context;
    }

    public void initialize(RealWeatherCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void registerObserverAndReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(EXTRA_WEATHER_TYPE)) {
                    mCallbacks.bindWeatherTypeChanged(intent.getIntExtra(EXTRA_WEATHER_TYPE, 0));
                }
            }
        };
        Intent current = mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_WEATHER));
        if (current != null && current.hasExtra(EXTRA_WEATHER_TYPE)) {
            mCallbacks.bindRealWeatherOnResume(current.getIntExtra(EXTRA_WEATHER_TYPE, 0));
        }
    }

    public void unregisterObserverAndReceiver() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    //Hands the weather app's current weather code on, if it has published one
    public void UpdateWeatherView() {
        Intent current = mContext.registerReceiver(null, new IntentFilter(ACTION_WEATHER));
        if (current != null && current.hasExtra(EXTRA_WEATHER_TYPE)) {
            mCallbacks.bindWeatherTypeChanged(current.getIntExtra(EXTRA_WEATHER_TYPE, 0));
        }
    }
}
