/*
 * Process-wide singleton that requests a single location fix, reports it through AddressCallback,
 * then reverse-geocodes it to one address. setAddressCallback stores the callback and starts the
 * request. The shared locationListener reads addressCallback only when the fix arrives, so a
 * second call before the first fix replaces the callback for both fixes. Permission is not checked
 * here, so callers must hold location permission before calling.
 */
package com.ralveto.it.gjzxApp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/** Gets one location fix and its address. */
public class LocationUtils {

    private static LocationUtils instance;

    private final LocationManager locationManager;
    private final Geocoder geocoder;
    /**
     * Set by setAddressCallback and read by the listener on the main thread.
     */
    private AddressCallback addressCallback;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The coordinates are delivered before the geocoder lookup, so the caller gets them
            // even when no address is found.
            addressCallback.onGetLocation(location.getLatitude(), location.getLongitude());
            try {
                // At most one result is requested. A null or empty list means onGetAddress is not
                // called, and an IOException is only logged.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    addressCallback.onGetAddress(addresses.get(0));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Abstract before API 30
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationUtils(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    public static synchronized LocationUtils getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold an activity alive.
            instance = new LocationUtils(context.getApplicationContext());
        }
        return instance;
    }

    /** Asks for one fix; the callback gets it on the main thread, then its address. */
    @SuppressLint("MissingPermission")
    public void setAddressCallback(AddressCallback addressCallback) {
        this.addressCallback = addressCallback;
        // The network provider is used when enabled. Otherwise GPS is chosen, whether or not GPS
        // is on.
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        // Because of the main looper, the listener runs on the main thread whichever thread calls
        // this.
        locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
    }

    public interface AddressCallback {
        void onGetLocation(double latitude, double longitude);

        void onGetAddress(Address address);
    }
}
