/*
 * Scanner for the older LeScanCallback API: startScan calls startLeScan and posts stopScan on the
 * handler after the short or long window, and every result goes through parseBeaconResults, which
 * can end the scan early by returning true.
 */
package com.telnovia.g2.core.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telnovia.g2.core.utils.TripUtils;

@TargetApi(18 /*Build.VERSION_CODES.JELLY_BEAN_MR2*/)
class BleScannerJellyBean extends BleScanner {

    private static final String TAG = "BleScannerJellyBean";

    /**
     * The same callback instance must be passed to startLeScan and stopLeScan, since the adapter
     * identifies the scan by it.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    try {
                        boolean stopScan = parseBeaconResults(device, scanRecord, rssi);
                        if (stopScan) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };


    BleScannerJellyBean(Handler handler, BluetoothAdapter bluetoothAdapter, Context context) {
        super(handler, bluetoothAdapter, context);
    }

    public void startScan() {
        // Returns at once if another start holds the shared lock; otherwise a scan starts only
        // when the last recorded start is over 4 s old.
        if (mStartScanLock.tryLock()) {
            if (isStartScanNeeded()) {
                try {
                    // The stop is posted before the scan starts, so the timeout is in place even
                    // if startLeScan throws.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopScan(mContext);
                        }
                    }, isLongScanNeeded() ? LONG_SCAN_PERIOD : SCAN_PERIOD);

                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                        updateLastScanTime();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            mStartScanLock.unlock();
        }
    }

    /**
     * Also lets TripUtils close a trip if needed, so every timed or early stop doubles as a trip
     * check.
     */
    public void stopScan(Context context) {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            Log.d(TAG, "stopScan stop");
        }
        TripUtils.closeTripIfNeeded(context);
    }
}
