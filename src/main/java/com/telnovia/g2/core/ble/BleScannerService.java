/*
 * Keeps a background Bluetooth Low Energy scan going by asking a version-specific BleScanner to
 * scan on a single-thread schedule every 9950 ms. The shared continueScanning flag and the cached
 * Utils.isBluetoothOn value both gate each scan. onCreate builds the scanner and starts the
 * schedule when a vehicle or add-car request exists; onStartCommand reacts to intent actions by
 * restarting the schedule, scanning at once, or arming and cancelling a two-minute wakeup alarm.
 * That alarm is identified by AlarmReceiver, a fixed action and request code 16, so all three
 * alarm helpers must build matching intents.
 */
package com.telnovia.g2.core.ble;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.receivers.AlarmReceiver;
import com.telnovia.g2.core.receivers.ScreenOffReceiver;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleScannerService extends Service {
	
	public static final String TAG = "BleScannerService";
	/**
	 * Obtained only after onCreate passes the BLE check and handed to the scanner, which uses it
	 * from then on.
	 */
	BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Holds the repeating scan task; onStartCommand checks it and its future so a second repeating
	 * task is never stacked on a live one.
	 */
	ScheduledExecutorService mScheduleTaskExecutor;
	ScheduledFuture<?> mScheduledFuture;

	/**
	 * Scheduled scans only start while this flag is TRUE (and Bluetooth is on).
	 */
	public static AtomicBoolean continueScanning = new AtomicBoolean(true);

	/**
	 * Registered at the end of onCreate and unregistered in onDestroy when set.
	 */
	ScreenOffReceiver mScreenOffReceiver;
	
	/**
	 * Set only when onCreate passes the BLE check; chosen by SDK level.
	 */
	BleScanner mBleScanner;
	
	/**
	 * Counts ticks that found Bluetooth off, so the "Bluetooth off" line is logged only on counts
	 * 0, 100, 200 and so on.
	 */
	static int bluetoothDebugCount = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Without BLE nothing else in onCreate runs: no scanner, no schedule and no screen
		// receiver.
		if (!Utils.isBleEnabled()) {
			return;
		}
		
		final Handler mHandler = new Handler();
		mBluetoothAdapter = Utils.getBluetoothAdapter(this);
		// Caches the Bluetooth state in a shared static that the scan tick and onStartCommand read
		// instead of querying the adapter.
		Utils.isBluetoothOn = Utils.isBluetoothOn(this);
		Utils.saveToLog(LogTypeEnum.DEBUG, TAG + ".onCreate() Bluetooth status = " + Utils.isBluetoothOn);
		
		// Below API 21 the JellyBean scanner is used, from API 21 on the Lollipop one; both get
		// the Handler bound to the thread running onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mBleScanner = new BleScannerJellyBean(mHandler, mBluetoothAdapter, this);
		} else {
			//special scanner for Android 5
			mBleScanner = new BleScannerLollipop(mHandler, mBluetoothAdapter, this);
		}

		// Starts ticking at once (delay 0) only when a vehicle is stored or a car is being added;
		// otherwise a later start action in onStartCommand can begin it.
		if (isBleServiceNeeded()) {
			mScheduleTaskExecutor = Executors.newScheduledThreadPool(1);
			mScheduledFuture = mScheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
				public void run() {
					startScanIfNeeded();
				}
			}, 0L, 9950L, TimeUnit.MILLISECONDS);
		}

		// Screen on and off broadcasts reach only receivers registered at runtime, which is why
		// the receiver is registered here and not declared statically.
		mScreenOffReceiver = new ScreenOffReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		registerReceiver(mScreenOffReceiver, filter);
	}

	/**
	 * Runs on the executor thread each tick. It scans only when both the flag and the cached
	 * Bluetooth state allow; otherwise it just logs, and also notes when scanning is paused but
	 * the scanner reports a long scan is due.
	 */
	private void startScanIfNeeded() {
		if (continueScanning.get() && Utils.isBluetoothOn) {
			mBleScanner.startScan();
		} else {
			if (!Utils.isBluetoothOn) {
				if (bluetoothDebugCount % 100 == 0) {
					Utils.saveToLog(LogTypeEnum.DEBUG, TAG + ": schedule scan - Bluetooth off");
				}
				bluetoothDebugCount++;
			}
			if (!continueScanning.get() && mBleScanner.isLongScanNeeded()) {
				Utils.saveToLog(LogTypeEnum.DEBUG, TAG + ": schedule scan - Long time not scanned and continueScanning flag is false");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.saveToLog(LogTypeEnum.DEBUG,TAG+": onTaskDistroy - start");
		if (mScreenOffReceiver != null) {
			unregisterReceiver(mScreenOffReceiver);
		}
		// shutdownNow interrupts a running tick and drops the repeating task, so no scan starts
		// after the service is gone.
		if (mScheduleTaskExecutor != null) {
			mScheduleTaskExecutor.shutdownNow();
		}
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Utils.saveToLog(LogTypeEnum.DEBUG,TAG+": onTaskRemoved - start");
		super.onTaskRemoved(rootIntent);
		// A one-shot PendingIntent with request code 1001, fired by an elapsed-realtime wakeup
		// alarm after 5000 ms even if the device sleeps. Its intent has no action, so on restart
		// onStartCommand ignores it and only onCreate's schedule runs.
		PendingIntent restartService = PendingIntent.getService(
				getApplicationContext(), 1001,new Intent(getApplicationContext(), BleScannerService.class),PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, restartService);
		}
		Utils.saveToLog(LogTypeEnum.DEBUG,TAG+": onTaskRemoved - finished");
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null or actionless intents, such as a sticky restart, skip all handling and just return
        // START_STICKY.
        if (intent != null && intent.getAction() != null) {
			// The stop action is honoured even when no vehicle is known; every other action needs
			// isBleServiceNeeded to be true.
			if ("com.telnovia.g2.core.ble.stopBleScanningService".equals(intent.getAction())) {
				stopBleScanning();
			} else if (isBleServiceNeeded()) {
				Utils.saveToLog(LogTypeEnum.DEBUG, "BleScannerService onStartCommand -> start service = " + intent.getAction());
				// These five actions restart the repeating scan only if no live task exists; a
				// shut-down executor is replaced first because it would reject new work.
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())
						|| Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())
						|| Intent.ACTION_SCREEN_ON.equals(intent.getAction())
						|| "com.telnovia.g2.core.ble.addCar".equals(intent.getAction())
						|| "com.telnovia.g2.core.ble.keepAlive".equals(intent.getAction())) {
					if (mScheduledFuture == null || mScheduledFuture.isCancelled()) {
						if (mScheduleTaskExecutor == null || mScheduleTaskExecutor.isShutdown()) {
							mScheduleTaskExecutor = Executors.newScheduledThreadPool(1);
						}
						mScheduledFuture = mScheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
							public void run() {
								startScanIfNeeded();
							}
						}, 0L, 9950L, TimeUnit.MILLISECONDS); //schedule scan every 9 950 ms
					}
					// With power or the screen on, the periodic task covers scanning, so the
					// wakeup alarm is dropped.
					if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())
							|| Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
						cancelAlarmSchedule();
					}
				} else if ("com.telnovia.g2.core.ble.wakeupService".equals(intent.getAction())) {
					if (Utils.isBluetoothOn) {
						mBleScanner.startScan();
					} else {
						Utils.saveToLog(LogTypeEnum.DEBUG, TAG+": ACTION_WAKEUP_SERVICE - Bluetooth off");
					}
					cancelAlarmSchedule();
					startAlarmSchedule();
				} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					if (!BleScanner.isPowerConnected(this)) {
						startAlarmSchedule();
					}
				}
			}
        }

        //return sticky
        return START_STICKY;
    }

    /**
     * Sets a one-time elapsed-realtime wakeup alarm 120000 ms (two minutes) ahead that broadcasts
     * to AlarmReceiver, unless one is still pending, so repeated calls don't push it back.
     */
    private void startAlarmSchedule() {
		Utils.saveToLog(LogTypeEnum.DEBUG, "BleScannerService: Start startAlarmSchedule");
		if (!isAlarmSchedule()) {
			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);  //\u0421\u0435\u0440\u0432\u0438\u0441 \u0430\u043B\u0430\u0440\u043C\u0430
			Intent alarmIntent = new Intent(this, AlarmReceiver.class);
			alarmIntent.setAction("com.telnovia.g2.core.ble.wakeupReceiver");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 16, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);// \u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435 \u043E\u043F\u0435\u0440\u0430\u0446\u0438\u0438

			if (alarmManager != null) {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 120000, pendingIntent);
			}
		}
	}

	/**
	 * Cancels both the alarm and the PendingIntent itself, so isAlarmSchedule reports false
	 * afterwards.
	 */
	private void cancelAlarmSchedule() {
		Utils.saveToLog(LogTypeEnum.DEBUG, "BleScannerService: cancelAlarmSchedule start");
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);  //\u0421\u0435\u0440\u0432\u0438\u0441 \u0430\u043B\u0430\u0440\u043C\u0430
		Intent intent = new Intent(this, AlarmReceiver.class);  // \u0421\u043E\u0437\u0434\u0430\u0442\u044C \u043E\u043F\u0438\u0441\u0430\u043D\u0438\u0435 \u043E\u043F\u0435\u0440\u0430\u0446\u0438\u0438 \u043E\u0442\u043F\u0440\u0430\u0432\u043A\u0438\u0440\u0430\u0441\u0441\u044B\u043B\u043A\u0438
		intent.setAction("com.telnovia.g2.core.ble.wakeupReceiver");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 16, intent, PendingIntent.FLAG_CANCEL_CURRENT);// \u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435 \u043E\u043F\u0435\u0440\u0430\u0446\u0438\u0438
		if (am != null) {
			am.cancel(pendingIntent);    // \u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C\u0430\u043B\u0430\u0440\u043C
		}
		pendingIntent.cancel();
	}

	/**
	 * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so non-null means a
	 * matching one still exists.
	 */
	private boolean isAlarmSchedule() {
		boolean result;
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		alarmIntent.setAction("com.telnovia.g2.core.ble.wakeupReceiver");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 16, alarmIntent, PendingIntent.FLAG_NO_CREATE);
		result = pendingIntent != null;
		return result;
	}
	
	private boolean isBleServiceNeeded() {
		return VehicleProfileDAO.isUnitIdExistsInVehiclesFromSQLiteDB(this) || Utils.isAddCarButtonPressed;
	}
	
	/**
	 * Cancels the alarm and the repeating task, interrupting a running tick, then shuts the
	 * executor down; a later start action builds a new executor.
	 */
	private void stopBleScanning() {
		cancelAlarmSchedule();
		if (mScheduledFuture != null) {
			mScheduledFuture.cancel(true);
		}
		if (mScheduleTaskExecutor != null) {
			mScheduleTaskExecutor.shutdown();
		}
	}
	
	/**
	 * Per-address count of scan results, shared statically for the life of the process.
	 */
	static HashMap<String, Integer> scannedDeviceAddresses = new HashMap<>();
	public static void addDeviceToMap(String address) {
		int curCount = 1;
		if (scannedDeviceAddresses.containsKey(address)) {
			curCount = scannedDeviceAddresses.get(address) + 1;
		}
		scannedDeviceAddresses.put(address, curCount);
		// Logs the 1st, 51st, 101st and every later fiftieth sighting of an address, because only
		// those counts leave 1 after % 50.
		if (curCount % 50 == 1) {
			Utils.saveToLog(LogTypeEnum.DEBUG, TAG + ": onScanResult device: " + address + "; count = " + curCount);
		}
	}
}
