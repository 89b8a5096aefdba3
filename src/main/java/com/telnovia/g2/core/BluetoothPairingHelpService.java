/*
 * Guides the user through pairing and connecting a Bluetooth device whose name or address contains
 * Utils.BLUETOOTH_DEVICE_NAME, showing each step as a dialog anchored to the bottom of the screen.
 * onCreate registers a receiver for adapter state, discovery, bond and connection broadcasts.
 * onStartCommand shows either the enable prompt or the discovering message and starts discovery.
 * The receiver then replaces the one shared dialog through showDialog as events arrive. A bonded
 * or connected match calls doFinish, which waits three seconds, sets Utils.unitWasConnected,
 * dismisses the dialog and stops the service.
 */
package com.telnovia.g2.core;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.telnovia.g2.core.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothPairingHelpService   extends Service {
	/**
	 * Inner-class instance, so its callbacks read and replace this service's dialog and message
	 * fields; registered in onCreate and unregistered in onDestroy.
	 */
	MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();
	AlertDialog.Builder builder = null;
	/**
	 * The dialog currently shown; showDialog dismisses it before building a new one, so this
	 * service shows at most one at a time.
	 */
	AlertDialog alert = null;
	String msgToUser = "";
	BluetoothAdapter mBluetoothAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Null where the device has no Bluetooth adapter; every later use of it checks for null
		// first.
		mBluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		this.registerReceiver(myBroadcastReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		//Starting a wizard on bluetooth pairing

		//1- is enabled ?
		if (isBluetoothEnabled())
		{ //yes
			msgToUser = getString( R.string.bluetooth_pairing_help_discovering_device);
			if (mBluetoothAdapter != null)
				mBluetoothAdapter.startDiscovery();
		}
		else
		{
			msgToUser = getString( R.string.bluetooth_pairing_help_enable_bluetooth);
		}
		showDialog(msgToUser);
		
		// START_STICKY asks the system to recreate the service if it is killed; the intent
		// argument is not read here.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (myBroadcastReceiver != null)
			{
				this.unregisterReceiver(myBroadcastReceiver);
			}
			// The catch below swallows any exception from this check or from unregistering.
			if (alert.isShowing())
				alert.dismiss();
		}
		catch (Exception e)
		{
		}
	}

	private void showDialog(final String message) {
		// Dismissing first makes each event replace the message instead of stacking dialogs.
		if (alert != null)
		if (alert.isShowing())
		alert.dismiss();	
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getString( R.string.bluetooth_pairing_help_title));
		builder.setIcon(R.drawable.fusepointi_logo_small);
		builder.setMessage(message);
		alert = builder.create();	
		// A service has no activity window, so the dialog is given a system window type to be
		// drawn over other apps.
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
		Window window = alert.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		window.setAttributes(wlp);
		alert.show();
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			//bluetooth state changed?
			if (action.equals(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED))
			{	
				
				//Bluetooth enabled?
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON)
				{
					msgToUser = getString( R.string.bluetooth_pairing_help_discovering_device);
					showDialog(msgToUser);
					//Discover devices
					if (mBluetoothAdapter != null)
						mBluetoothAdapter.startDiscovery();
				}
				
				//Bluetooth disabled ?
				else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)
				{
					msgToUser = getString( R.string.bluetooth_pairing_help_enable_bluetooth);
					showDialog(msgToUser);
				}
			}
			

			//bond state changed?
			else if (action.equals(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Matching is a case-insensitive substring test on name, newline, address; e.g.
				// name "Unit-X" and target "unit" match, and a null name becomes the text "null".
				String bluetoothDeviceString = device.getName() + "\n" + device.getAddress();
				int bondState = device.getBondState();
				//This is a desired device?
				if (bluetoothDeviceString.toLowerCase().contains(Utils.BLUETOOTH_DEVICE_NAME.toLowerCase()))
				{
					//This is paired device
					if (bondState == BluetoothDevice.BOND_BONDED)
					{
						msgToUser = getString( R.string.bluetooth_pairing_help_device_is_paired);
						showDialog(msgToUser);
						//close the service
						doFinish();
					}
					//pairing state?
					else if (bondState == BluetoothDevice.BOND_BONDING)
					{
						msgToUser = getString( R.string.bluetooth_pairing_help_device_is_pairing);
						showDialog(msgToUser);
					}
					//not paired?
					else if (bondState == BluetoothDevice.BOND_NONE)
					{
						msgToUser = getString( R.string.bluetooth_pairing_help_device_is_not_paired);
						showDialog(msgToUser);
					}
				}		
			}
			
			//Simple bluetooth device found
			else if (action.equals(BluetoothDevice.ACTION_FOUND))
			{	
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String bluetoothDeviceString = device.getName() + "\n" + device.getAddress();
				bluetoothDeviceString = bluetoothDeviceString.toLowerCase();
				//if this is a desired device
				if (bluetoothDeviceString.contains(Utils.BLUETOOTH_DEVICE_NAME.toLowerCase()))
				{
					// Stops discovery once the wanted device is seen, since the user now pairs it
					// by hand.
					if (mBluetoothAdapter != null)
						mBluetoothAdapter.cancelDiscovery();
					msgToUser =	getString( R.string.bluetooth_pairing_help_device_found) +"\n"+
							 	getString( R.string.bluetooth_pairing_help_click_device_to_pair) +"\n" +
								getString( R.string.bluetooth_pairing_help_device_is_pairing_enter_pin_code);
					showDialog(msgToUser);
				}
			}
			
			//Connected to device?
			else if (action.equals(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String bluetoothDeviceString = device.getName() + "\n" + device.getAddress();
				if (bluetoothDeviceString.toLowerCase().contains(Utils.BLUETOOTH_DEVICE_NAME.toLowerCase()))
				{
					msgToUser = getString(R.string.bluetooth_pairing_help_device_connected);
					showDialog(msgToUser);
					// A connection ends the wizard the same way a completed bond does.
					doFinish();
				}
			}
		}
	}
	
	private boolean isBluetoothEnabled()
	{
		if (mBluetoothAdapter == null)
		{
			return (false);
		}
		else
		{
			return(mBluetoothAdapter.isEnabled());
		}
	}
	
	public void doFinish()
	{
 		// The task runs once, 3000 ms later, on the Timer's own thread; cancelling inside run lets
 		// that thread end.
 		final Timer closeServiceTimer = new Timer();
 		closeServiceTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				closeServiceTimer.cancel();
				Utils.unitWasConnected = true;
				if (alert.isShowing())
					alert.dismiss();
				// stopSelf leads to onDestroy, which unregisters the receiver.
				stopSelf();
			}
		}, 3000);
	}
}
