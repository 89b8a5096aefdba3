/*
 * A one-shot countdown that, when it runs out, hides a progress view, re-enables a set of views
 * and optionally shows a long toast. The caller starts it alongside a server request; if the timer
 * is cancelled first, onFinish never runs and the waiting state stays as it is. Nothing happens on
 * each tick.
 */
package com.telnovia.g2.core.utils;

import android.app.Activity;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.List;

/**
 * use this class to hide the progress bar, re-enable the views and show a toast if server did not respond
 * 
 */

public class CountDownServerResponse extends CountDownTimer{
	// ----------------------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------------------
	private static final String	TAG				= "CountDownServerResponse";
	private View				progressBar		= null;
	private List<View>			viewList		= null;
	private Activity			activity		= null;
	private String				toastText		= null;
	
	public CountDownServerResponse(View progressBar, List<View> viewList, Activity activity, String toastText, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		
		this.progressBar	= progressBar;
		this.viewList		= viewList;
		this.activity		= activity;
		this.toastText 		= toastText;
	}
	
	@Override
	public void onTick(long millisUntilFinished) {
		
	}

	@Override
	public void onFinish() {
		Log.d(TAG, "onFinish()");
		
		if( progressBar != null ){
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		// viewList itself must be non-null; null entries inside it are skipped.
		for( View view : viewList ){
			if( view != null )
				view.setEnabled(true);
		}
		
		// The toast needs both an activity and text; with either one missing the views are still
		// restored but no message appears.
		if( activity != null && toastText != null ){
			Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show();			
		}

	}
}
