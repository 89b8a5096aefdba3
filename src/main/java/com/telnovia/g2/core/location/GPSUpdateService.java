/*
 * Background service that feeds fused location fixes into the current trip. Each start command
 * picks the update interval from the IS_NOCAN extra and rebuilds the LocationRequest if that
 * interval changed. If the GoogleApiClient is already connected it requests updates at once;
 * otherwise it connects, and onConnected seeds Utils.lastKnownLocation and then requests the
 * updates. Each accepted fix is time-stamped in preferences and added to the trip's location list,
 * and in noCAN mode it also feeds trip distance, stops and speed.
 */
package com.telnovia.g2.core.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.TripUtils;
import com.telnovia.g2.core.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GPSUpdateService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Smallest displacement: a fix is delivered only after the device has moved at least this many
     * metres.
     */
    final static long minDistanceUpdate = 50;//meters
    /**
     * This is static, so every instance shares it, and each start command overwrites it: 60000 ms
     * in noCAN mode, 150000 ms otherwise.
     */
    static long preferredUpdateInterval = 5 * 30 * 1000;//milliseconds, 150s, or 2.5min

    boolean isNoCan = false;
    GoogleApiClient mGoogleApiClient = null;
    LocationRequest mLocationRequest = null;

    Location mLastLocation = null;

    @Override
    public void onCreate() {
        Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.onCreate()");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.onStartCommand()");

        // A null intent, or one without the extra, counts as not noCAN.
        isNoCan = intent != null && intent.getBooleanExtra("IS_NOCAN", false);
        if (isNoCan) {
            preferredUpdateInterval = 1 * 60 * 1000;
        } else {
            preferredUpdateInterval = 5 * 30 * 1000;
        }
        // Switching mode between starts, for example from 150000 to 60000 ms, builds a new
        // request; repeated starts in the same mode keep the current one.
        if (mLocationRequest == null || mLocationRequest.getInterval() != preferredUpdateInterval) {
            createLocationRequest();
        }

        // Updates are requested here only if the client is connected; otherwise onConnected
        // requests them after reconnect() or the first connect().
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        } else {
            if (mGoogleApiClient != null) {
                Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.onStartCommand() -> mGoogleApiClient.reconnect()");
                mGoogleApiClient.reconnect();
            } else {
                buildGoogleApiClient();
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.onDestroy()");
            stopLocationUpdates();
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in GPSUpdateService.onDestroy(): cannot do locationManager.removeUpdates");
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        String msg = "";
        try {
            // Drops null fixes and any fix whose latitude equals its longitude, such as an unset
            // 0,0 fix.
            if (location != null && location.getLatitude() != location.getLongitude()) {
                Utils.saveToLog(LogTypeEnum.DEBUG, "onLocationChanged:  Time = " + location.getTime() + "; Latitude = " + location.getLatitude() + "; Longitude = " + location.getLongitude()
                        + "; Speed = " + location.getSpeed() + "; Accuracy = " + location.getAccuracy());

                Utils.setPreferences_Long(this, "KEY_LAST_LOCATION_UPDATE", System.currentTimeMillis());

                msg = "changed";

                // This must run before Utils.currentTripObj is checked below, so that the check
                // sees the trip stored in preferences.
                TripUtils.loadCurrentTripObjFromPref(this, false);

                // Distance, stops and speed come from GPS only in noCAN mode and only while a trip
                // is loaded; the location list is updated for every accepted fix.
                if (isNoCan && Utils.currentTripObj != null) {
                    TripUtils.updateTripDistanceNoBeacon(location, this);
                    TripUtils.updateTripStopsAndSpeed(location);
                }
                TripUtils.updateTripLocationList(location, this);

                msg = "changed";
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in GPSUpdateService.onLocationChanged(): " + e.getMessage());
        }

        Utils.saveToLog(LogTypeEnum.DEBUG, "onLocationChanged() " + msg);
    }

    /**
     * connect() is asynchronous, and its outcome arrives in onConnected or onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        try {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();

            Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.buildGoogleApiClient(): mGoogleApiClient created");
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "GPSUpdateService in LocationService.buildGoogleApiClient(): " + e.getMessage());
        }
    }

    protected void createLocationRequest() {
        try {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(preferredUpdateInterval);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setSmallestDisplacement(minDistanceUpdate);

            Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.createLocationRequest(): mLocationRequest created");
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "GPSUpdateService.createLocationRequest(): " + e.getMessage());
        }
    }

    protected void startLocationUpdates() {
        // The final argument to {@code requestLocationUpdates()} is a LocationListener
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

            Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.startLocationUpdates()");
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "GPSUpdateService.startLocationUpdates(): " + e.getMessage());
        }
    }

    /**
     * If any step throws, the exception is logged and the steps after it are skipped.
     */
    protected void stopLocationUpdates() {
        try {

            // Books an open stay into the trip before stopping, only in noCAN mode, with a trip
            // loaded, a stay start set and a last known speed of zero. Minutes are rounded: a stay
            // that began 90 s ago adds Math.round(1.5) = 2 to the stop time.
            if (Utils.lastKnownLocation.getSpeed() == 0 && isNoCan && Utils.currentTripObj != null
                    && Utils.currentTripObj.getStayTimeStampStart() != 0) {
                int stayMinutes = (int) Math.round((1.0 * System.currentTimeMillis() - Utils.currentTripObj.getStayTimeStampStart()) / 1000.0 / 60.0);
                Utils.currentTripObj.setStopTime(Utils.currentTripObj.getStopTime() + stayMinutes);
            }

            // Removal goes through the client, so it has to come before disconnect().
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();

            Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.stopLocationUpdates()");
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "GPSUpdateService.stopLocationUpdates(): " + e.getMessage());
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.onConnectionFailed()");
    }

    @Override
    public void onConnected(Bundle bundle) {
        // After connect() or reconnect(), seeds Utils.lastKnownLocation with the fused provider's
        // cached fix if there is one, then starts the periodic updates.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            Utils.lastKnownLocation = mLastLocation;
            String s = "Lat: " + String.valueOf(mLastLocation.getLatitude());
            s += ", Lon: " + String.valueOf(mLastLocation.getLongitude());

            Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.onConnected(): " + s);
        } else {
            Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.onConnected(): mLastLocation == null");
        }
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Utils.saveToLog(LogTypeEnum.DEBUG, "GPSUpdateService.onConnectionSuspended");
    }
}
