/*
 * Gets one device location. It checks the last known fix from GPS, then from the network provider.
 * If neither has one, it asks the network provider for a single update delivered on the main
 * thread. The listener gets onLocationResult in either case, and gets onLocationChange just before
 * it when the fix came from a fresh update. The shared instance holds a LocationManager that is
 * fetched again from the application context on each getInstance call.
 */
package com.quadalio.mall.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * 设备位置：有最近的位置时立即返回，否则等待下一次定位
 */
public class LocationUtils {
    private static LocationUtils instance;
    private LocationManager locationManager;

    public interface OnLocationResultListener {
        void onLocationResult(Location location);

        void onLocationChange(Location location);
    }

    public static synchronized LocationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUtils();
        }
        // Uses the application context, so the held manager does not keep an activity alive.
        instance.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void getLngAndLat(final OnLocationResultListener listener) {
        try {
            // GPS is tried before the network provider. The first non-null last-known fix wins,
            // and then no update is requested.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    listener.onLocationResult(location);
                    return;
                }
            }
            // Asks for one network update only; if it never arrives, the listener is never called.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChange(location);
                    listener.onLocationResult(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
