/*
 * Extends SupportMapFragment. onCreateView wraps the map view in a FrameLayout that reports
 * touches, then requests the map asynchronously. Once ready, the map gets markers and a polyline
 * from the serialized arguments, and each plotted position is added to a bounds builder and
 * counted. The count then decides the camera: with none it is left alone, with one it is centred
 * at a fixed zoom, and with more it is fitted to the bounds after the map has loaded.
 */
package com.telnovia.g2.core;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telnovia.g2.core.enums.PointType;

/**
 * Trip map: a marker per point of "tripLocations" (TripSinglePoint[]) with the icon of the trip
 * legend, the route of "listLocsToDraw" (Location[]) as a line, and the camera fitted to both.
 * Touches inside the map are reported to the OnTouchListener so a parent scroll view can let go.
 */
public class MapFragmentD extends SupportMapFragment implements OnMapReadyCallback {

	/**
	 * Used when only one position is plotted, since bounds around a single point have no size to
	 * fit.
	 */
	private static final int SINGLE_POINT_ZOOM = 15;
	/**
	 * Pixels kept between the outermost positions and the map edge.
	 */
	private static final int BOUNDS_PADDING = 50;

	public interface OnTouchListener {
		void onTouch();
	}

	/**
	 * Null until setListener is called; until then touches simply pass through to the map.
	 */
	private OnTouchListener mListener;

	public void setListener(OnTouchListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		TouchableWrapper touchableWrapper = new TouchableWrapper(getActivity());
		// The wrapper becomes the fragment's view, so it sees every touch before the map does.
		touchableWrapper.addView(mapView);
		// Arguments are read only in onMapReady, so they must be set before the map becomes ready.
		getMapAsync(this);
		return touchableWrapper;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		Bundle b = getArguments();
		// Without arguments the map stays empty at its default camera.
		if (b == null)
			return;
		TripSinglePoint[] points = (TripSinglePoint[]) b.getSerializable("tripLocations");
		Location[] route = (Location[]) b.getSerializable("listLocsToDraw");
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		LatLng first = null;
		int count = 0;
		if (points != null) {
			for (TripSinglePoint point : points) {
				// 0,0 marks a point without coordinates.
				if (point.getPointLatitude() == 0 && point.getPointLongitude() == 0)
					continue;
				LatLng position = new LatLng(point.getPointLatitude(), point.getPointLongitude());
				MarkerOptions marker = new MarkerOptions().position(position).title(point.getPointName());
				int icon = getPointIcon(point.getPointType());
				if (icon != 0)
					marker.icon(BitmapDescriptorFactory.fromResource(icon));
				map.addMarker(marker);
				bounds.include(position);
				// first keeps the earliest plotted position and is used only when count is 1.
				first = first == null ? position : first;
				count++;
			}
		}
		// Route points are never skipped, even at 0,0, and each one counts toward the camera
		// choice.
		if (route != null && route.length > 0) {
			PolylineOptions line = new PolylineOptions();
			for (Location location : route) {
				LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
				line.add(position);
				bounds.include(position);
				first = first == null ? position : first;
				count++;
			}
			map.addPolyline(line);
		}
		// For example, one marker and no route gives count 1 and a zoom on it, while two markers
		// give count 2 and a fitted view.
		if (count == 1)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(first, SINGLE_POINT_ZOOM));
		else if (count > 1) {
			final GoogleMap loadedMap = map;
			final LatLngBounds fit = bounds.build();
			// newLatLngBounds needs the map's size, which is unknown before layout, so the move
			// waits for the loaded callback.
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					loadedMap.moveCamera(CameraUpdateFactory.newLatLngBounds(fit, BOUNDS_PADDING));
				}
			});
		}
	}

	/**
	 * Same icons as the point legend of SingleTripSummary and the alert screens; 0 = default marker.
	 */
	private static int getPointIcon(PointType pointType) {
		// A point without a type gets the default marker.
		if (pointType == null)
			return 0;
		switch (pointType) {
		case START_TRIP:
			return R.drawable.trip_ok;
		case MID_TRIP:
			return R.drawable.trip_mid;
		case WARNING:
			return R.drawable.trip_warning;
		case END_TRIP:
			return R.drawable.trip_end;
		case ERROR:
			return R.drawable.trip_error;
		default:
			// ROAD_SIDE_* and MESSAGE_ROAD_SIDE_REQUEST
			return R.drawable.trip_roadside;
		}
	}

	private class TouchableWrapper extends FrameLayout {

		TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			int action = event.getAction();
			// Only DOWN and MOVE are reported, so the listener gets no signal when the finger
			// lifts.
			if (mListener != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE))
				mListener.onTouch();
			// The event always continues to the map, so reporting never blocks map gestures.
			return super.dispatchTouchEvent(event);
		}
	}
}
