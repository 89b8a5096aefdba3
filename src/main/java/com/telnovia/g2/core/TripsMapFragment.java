/*
 * Shows the stored trip points on a map placed inside a child frame and a header with the car
 * description. onCreateView inflates the layout and finds the header; onActivityCreated loads all
 * trip points and adds the map child fragment, then sets the header from the arguments.
 * loadMapView adds the map only when Google Play services report success and there is at least one
 * point.
 */
package com.telnovia.g2.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.SupportMapFragment;

public class TripsMapFragment extends Fragment implements View.OnClickListener
{
	View mapMainView=null;
	Context context=null;
	TextView tvHeader = null;
	String carDescription ="";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		context = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		 mapMainView = inflater.inflate(R.layout.trips_map, container, false);
		 
		 if(mapMainView != null)
		 {
			 tvHeader = (TextView) mapMainView.findViewById(R.id.tvHeader);
		 }
		 
		 return mapMainView;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		TripSinglePoint[] locations = TripHistoryDAO.getArrayOfAllPointsInTripList(context);
		
		// The child fragment manager restores the map on recreation, so checking the frame first
		// avoids adding a second map on top.
		if(locations!= null && getChildFragmentManager().findFragmentById(R.id.FrameLayoutForGoogleMap) == null)
		{
			loadMapView(locations);
		}
		
		Bundle b = getArguments();
		
		// The header text comes from the "carDescription" argument; with no arguments the layout's
		// own text is kept.
		if(b!= null)
		{
			carDescription = b.getString("carDescription");
			tvHeader.setText(carDescription);
		}
	}
	
	private void loadMapView(TripSinglePoint[] locations)
	{
		try
		{
			int validationResult=Utils.checkPlayServices(context);
	    	
			if (validationResult == ConnectionResult.SUCCESS)
			{
				if(locations!=null && locations.length>0)
				{
					Bundle b = new Bundle();
					
			    	// The map fragment reads the points under this key.
			    	b.putSerializable("tripLocations", locations);
			    	
			    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					SupportMapFragment mapView1 = new MapFragmentD();
					
					((MapFragmentD) mapView1).setListener(new MapFragmentD.OnTouchListener()
					{
						@Override
						public void onTouch()
						{
						}
					});
					
					mapView1.setArguments(b);
					
					ft.add(R.id.FrameLayoutForGoogleMap, mapView1);
					ft.commit();
				}
			}
			else
			{
				// The error text goes only to the log; the user sees a generic not-supported
				// message.
				String error = Utils.getConnectionResultString(validationResult);
				//Google Play Services are missing or disabled or not updated
				Toast.makeText(context, getString(R.string.error_loading_google_maps_not_supported), Toast.LENGTH_LONG).show();
				Utils.saveToLog(LogTypeEnum.DEBUG,getString(R.string.error_loading_google_maps)+": "+error);
			}
		}
		catch(Exception e)
		{
			Toast.makeText(context, getString(R.string.error_loading_google_maps)+". SingleTripSummary.loadMapView() Exception: "+e.getMessage(), Toast.LENGTH_LONG).show();
			Utils.saveToLog(LogTypeEnum.EXCEPTION,getString(R.string.error_loading_google_maps)+". SingleTripSummary.loadMapView() Exception: "+e.getMessage());
		}
	}

	@Override
	public void onClick(View v)
	{
		
	}

}
