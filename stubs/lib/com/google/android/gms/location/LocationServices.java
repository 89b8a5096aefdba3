// Stand-in for Google Play services' LocationServices and its FusedLocationApi (play-services-location): fixes come
// from android.location.LocationManager's GPS provider, which the host (Robolectric) feeds.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		// One platform listener per app listener, so a second request replaces the first and removal finds it.
		private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		public Location getLastLocation(GoogleApiClient client) {
			return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
			android.location.LocationListener l = listeners.get(listener);
			if (l == null) {
				l = listener::onLocationChanged;
				listeners.put(listener, l);
			}
			manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
					request.getSmallestDisplacement(), l, Looper.getMainLooper());
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener l = listeners.remove(listener);
			if (l != null) {
				manager(client).removeUpdates(l);
			}
		}
	}
}
