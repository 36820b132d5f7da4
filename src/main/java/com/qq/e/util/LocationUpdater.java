/*
 * One-shot location listener created by DeviceInfo.requestLocation. The first fix is written into
 * DeviceInfo's latitude and longitude fields, and the listener then unregisters itself from the
 * LocationManager it was given. Status and provider callbacks only log the provider name.
 */
package com.qq.e.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

final class LocationUpdater implements LocationListener {
        final LocationManager locationManager;
        
        LocationUpdater(LocationManager lm) {
                this.locationManager = lm;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
                SdkLogger.logDebug(provider);
        }
        @Override
        public void onProviderEnabled(String provider) {
                SdkLogger.logDebug(provider);
        }
        @Override
        public void onProviderDisabled(String provider) {
                SdkLogger.logDebug(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
        	DeviceInfo.latitude =String.valueOf(location.getLatitude());
        	DeviceInfo.longitude =String.valueOf(location.getLongitude());
                // Unregistering after the first fix means later movement never updates the stored
                // coordinates unless requestLocation registers a new listener.
                locationManager.removeUpdates(this);
        }
}
