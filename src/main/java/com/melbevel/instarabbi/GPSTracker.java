/*
 * Reads the last known fixes of the GPS and network providers once, in the constructor, and keeps
 * the newer one for the three getters.
 */
package com.melbevel.instarabbi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * One-off read of the device's last known location from the GPS or network provider, taking the
 * newer fix. No updates are registered.
 */
public class GPSTracker {
    private Location mLocation;

    public GPSTracker(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;

        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                if (!locationManager.isProviderEnabled(provider)) continue;
                Location location = locationManager.getLastKnownLocation(provider);
                // A network fix replaces the GPS one only when strictly newer, so with equal times
                // GPS wins.
                if (location != null && (mLocation == null || location.getTime() > mLocation.getTime())) {
                    mLocation = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Util.log(e.getMessage());
            }
        }
    }

    public boolean canGetLocation() {
        return mLocation != null;
    }

    public double getLatitude() {
        // Without a fix both coordinates read 0, so callers check canGetLocation first.
        return mLocation == null ? 0 : mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation == null ? 0 : mLocation.getLongitude();
    }
}
