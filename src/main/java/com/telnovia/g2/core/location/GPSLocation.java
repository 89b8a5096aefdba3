/*
 * Takes a one-off snapshot of the device's last known position when it is built, and keeps it with
 * a "lat,lon" text form. The constructor asks LocationManager for the cached GPS fix and falls
 * back to the network fix. Unless the lookup is local-only, it also publishes the fix it finds to
 * the shared Utils.lastKnownLocation. After that the object only holds the two values, and nothing
 * refreshes them.
 */
package com.telnovia.g2.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class GPSLocation {

    Context context = null;

    /**
     * The constructor replaces this with the lookup result, which can be null, so callers of
     * getLocation() must allow for null.
     */
    private Location location = new Location(LocationManager.GPS_PROVIDER);

    private String locationString = "";


    public GPSLocation(Context contextLocal, boolean isLocalOnly) {
        this.context = contextLocal;
        this.setLocation(getLocation(context, isLocalOnly));
        this.setLocationString(getGpsLocationString(this.location));
    }

    // When isLocalOnly is false, the found location is also stored in Utils.lastKnownLocation
    private Location getLocation(Context context, boolean isLocalOnly) {
        // Stays null when there is no LocationManager or a lookup throws, for example a
        // SecurityException without location permission; the constructor then stores null and an
        // empty string.
        Location retLocation = null;
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        try {
            LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locMan != null) {
                Location lastLocationLocalGPS = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location lastLocationLocalNETWORK = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocationLocalGPS != null) {
                    if (isLocalOnly) {
                        retLocation = lastLocationLocalGPS;
                    } else {
                        Utils.lastKnownLocation = lastLocationLocalGPS;
                        retLocation = Utils.lastKnownLocation;
                    }
                } else if (lastLocationLocalNETWORK != null) {
                    if (isLocalOnly) {
                        retLocation = lastLocationLocalNETWORK;
                    } else {
                        Utils.lastKnownLocation = lastLocationLocalNETWORK;
                        retLocation = Utils.lastKnownLocation;
                    }
                } else {
                    // When neither provider has a cached fix, an empty GPS-provider Location is
                    // returned instead of null, and Utils.lastKnownLocation is not touched even
                    // when isLocalOnly is false.
                    retLocation = loc;
                }
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in GPSLocation.getLocation(): " + e.getMessage());
        }
        return retLocation;
    }

    /**
     * Null gives an empty string; otherwise the two doubles are joined as they are, so 52.5 and
     * 13.4 give "52.5,13.4".
     */
    private String getGpsLocationString(Location loc) {
        String locStr = "";
        if (loc != null) {
            locStr = loc.getLatitude() + "," + loc.getLongitude();
        }
        return locStr;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getLocationString() {
        return locationString;
    }

    public void setLocationString(String locationString) {
        this.locationString = locationString;
    }
}
