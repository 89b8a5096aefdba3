/*
 * Scanner for the BluetoothLeScanner API: startScan starts an unfiltered scan with balanced
 * settings and posts stopScan after the scan window, and results arriving singly or in batches go
 * through parseBeaconResults, which can end the scan early. Scan failures raise a shared error
 * counter that can trigger Bluetooth recovery, and each single scan result resets it to zero.
 */
package com.telnovia.g2.core.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.TripUtils;
import com.telnovia.g2.core.utils.Utils;

import java.util.List;

@TargetApi(21 /*Build.VERSION_CODES.LOLLIPOP*/)
class BleScannerLollipop extends BleScanner {

    private static final String TAG = "BleScannerLollipop";
    /**
     * Static and rebuilt by each constructor, so all instances share the latest settings; they
     * depend only on SCAN_MODE.
     */
    private static ScanSettings scanSettings;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result shows scanning works, so the consecutive failure count behind
            // startBluetoothRecover restarts at zero.
            Utils.bluetoothScanErrorCount.set(0);
            BleScannerService.addDeviceToMap(result.getDevice().toString());
            if (result.getScanRecord() != null) {
                boolean stopScan = parseBeaconResults(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
                if (stopScan && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                }
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            // Results after the one that asked to stop are skipped.
            for (ScanResult result : results) {
                if (result.getScanRecord() != null) {
                    boolean stopScan = parseBeaconResults(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
                    if (stopScan) {
                        if (mBluetoothAdapter.getBluetoothLeScanner() != null)
                            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                        break;
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "BleScannerLollipop: onScanFailed error = " + errorCode);
            super.onScanFailed(errorCode);
            if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }
            // Codes above SCAN_FAILED_ALREADY_STARTED (1) count toward recovery; the 15th counted
            // failure without a reset calls startBluetoothRecover, and every later one does too,
            // since the count keeps rising.
            if (errorCode > SCAN_FAILED_ALREADY_STARTED) {
                if (Utils.bluetoothScanErrorCount.incrementAndGet() >= 15) {
                    Utils.startBluetoothRecover(mContext);
                }
                Utils.saveToLog(LogTypeEnum.DEBUG, "BleScannerLollipop: bluetoothScanErrorCount = " + Utils.bluetoothScanErrorCount.get());
            }
        }

    };


    BleScannerLollipop(Handler handler, BluetoothAdapter bluetoothAdapter, Context context) {
        super(handler, bluetoothAdapter, context);
        scanSettings = new ScanSettings.Builder().
                setScanMode(SCAN_MODE).
                build();
    }

    public void startScan() {

        // There is no isStartScanNeeded gate here: any call that gets the shared lock posts a stop
        // and starts a scan.
        if (mStartScanLock.tryLock()) {
            try {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScan(mContext);
                    }
                }, isLongScanNeeded() ? LONG_SCAN_PERIOD : SCAN_PERIOD);

                // A null filter list makes the scan report all devices; selection happens in
                // parseBeaconResults.
                List<ScanFilter> lstScanFilters = null;
                if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(lstScanFilters, scanSettings, mScanCallback);
                    updateLastScanTime();
                }
                // Counted even when no scanner was available and no scan started.
                logScanStartIfNeeded();
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.saveToLog(LogTypeEnum.DEBUG, "Exception startScan: " + ex.getMessage());
            } finally {
                // Releases the shared lock even if scheduling or starting the scan throws.
                mStartScanLock.unlock();
            }
        }
    }

    /**
     * Called by the posted timeout and from parseBeaconResults; after stopping, it lets TripUtils
     * close a trip if needed.
     */
    public void stopScan(Context context) {
        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
        TripUtils.closeTripIfNeeded(context);
    }
}
