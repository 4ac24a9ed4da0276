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
    /** The id of the service's foreground notification; the stand-in shows none. */
    public static int k;

    /** The location state of the last engine that connected. */
    public PluginHolder f;
    /** How many engines are connected. */
    public int c;
    /** The activity that the service may start resolutions from. */
    public Activity e;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }
}
