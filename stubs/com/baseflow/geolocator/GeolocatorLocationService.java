/*
 * Stand-in for the location plugin's service: a bound service that hands out a LocalBinder and
 * keeps what its connected engines give it.
 */
package com.baseflow.geolocator;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.location.LocalBinder;
import plugin.PluginHolder;

public class GeolocatorLocationService extends Service {
    /** The location state of the last engine that connected. */
    public PluginHolder engine;
    /** How many engines are connected. */
    public int connectedEngines;
    /** The activity that the service may start resolutions from. */
    public Activity activity;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }
}
