/*
 * Runs once per process start, initialising Utils and then starting either the activity-tracking
 * service, when the beacon mode is WITHOUT_BEACON_AND_YOTI, or the BLE scanner service. It then
 * logs an exception entry if the device lacks Bluetooth LE; that check runs after the scanner has
 * already been started.
 */
package com.telnovia.g2.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class AltBeaconMonitor extends Application {

	Context context;
	public static volatile boolean isFinishedReadDataFromPacket = false;

	@Override
	public void onCreate() {
		super.onCreate();
		this.context = this;
		Utils.initSystem(context);
		if (Utils.getApplicationBeaconMode(context) == BeaconType.WITHOUT_BEACON_AND_YOTI) {
			Utils.startTrackActivityService(context);
		} else {
			Utils.startBleScannerService(this, null);
		}

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AitBeaconMonitor: BLE Not Supported");
		}
	}
}
