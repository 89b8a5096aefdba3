// Stand-in for SmartLocation's activity recognition (io.nlopez.smartlocation, not served): an update reaches the
// started listener as the broadcast ACTION_ACTIVITY_UPDATE with the int extras EXTRA_TYPE (a DetectedActivity type)
// and EXTRA_CONFIDENCE (0-100), sent by a run or a test as the host (Google Play services) would.
package io.nlopez.smartlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.location.DetectedActivity;

import java.util.Map;
import java.util.WeakHashMap;

import io.nlopez.smartlocation.activity.config.ActivityParams;

public class SmartLocation {
	public static final String ACTION_ACTIVITY_UPDATE = "io.nlopez.smartlocation.ACTIVITY_UPDATE";
	public static final String EXTRA_TYPE = "activity_type";
	public static final String EXTRA_CONFIDENCE = "activity_confidence";

	// One activity listener per app (main thread only), as stop() is called through a new with(context).
	private static final Map<Context, BroadcastReceiver> receivers = new WeakHashMap<>();

	private final Context context;

	private SmartLocation(Context context) {
		this.context = context.getApplicationContext();
	}

	public static SmartLocation with(Context context) {
		return new SmartLocation(context);
	}

	public ActivityControl activity() {
		return new ActivityControl();
	}

	public class ActivityControl {
		public ActivityControl config(ActivityParams params) {
			return this;
		}

		public void start(final OnActivityUpdatedListener listener) {
			stop();
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					listener.onActivityUpdated(new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, -1), intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
				}
			};
			receivers.put(context, receiver);
			context.registerReceiver(receiver, new IntentFilter(ACTION_ACTIVITY_UPDATE), Context.RECEIVER_EXPORTED);
		}

		public void stop() {
			BroadcastReceiver receiver = receivers.remove(context);
			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
		}
	}
}
