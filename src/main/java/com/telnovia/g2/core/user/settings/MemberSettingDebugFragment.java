/*
 * Builds a debug settings screen whose buttons and sliders act directly on app-wide state kept in
 * Utils, shared preferences and the SQLite tables. onCreateView inflates the layout, and
 * onActivityCreated then looks each widget up through the host activity, restores the three
 * accident thresholds from preferences and wires the click and slider handlers. The slider
 * handlers keep the stored thresholds ordered as low, mid, high by dragging the other bars along
 * when one passes them. onResume registers an inner receiver for a network status action and
 * Bluetooth device finds, and onPause unregisters it, so status text only updates while the screen
 * is in front.
 */
package com.telnovia.g2.core.user.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.AddAnotherCar.AddAnotherCar;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.NotificationHelper;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;

/**
 * The focus listener it implements has an empty body, so registering this fragment for focus
 * changes has no effect.
 */
public class MemberSettingDebugFragment extends Fragment implements View.OnFocusChangeListener {


    /**
     * Host activity, captured in onActivityCreated; it stays null until then, so every handler and
     * the receiver calls rely on that method having run first.
     */
    private Context context = null;

    private Button btnResetLogFile = null;
    private Button btnResetUserFusepoints = null;
    private Button btnResetPrefVals = null;
    private Button btnExpoerLocalDb = null;

    private Button testBtn = null;
    private Button resetEngineLigth = null;
    private TextView devURL = null;
    private TextView devMsg = null;
    private SeekBar seekBarAccidentHighRange = null;
    private SeekBar seekBarAccidentMidRange = null;
    private SeekBar seekBarAccidentLowRange = null;

    private TextView tvAccidentHighRangeTitle = null;
    private TextView tvAccidentMidRangeTitle = null;
    private TextView tvAccidentLowRangeTitle = null;

    private TextView tvBTDevices = null;

    /**
     * Built with the fragment and reused on every onResume and onPause pair, so the same instance
     * is registered and unregistered each time.
     */
    private MyReceiver myReceiver = new MyReceiver();
    /**
     * Running number of Bluetooth devices reported since the last reset to zero; the receiver
     * increments it and prints it as the list index. It is marked volatile because it is written
     * from broadcast callbacks.
     */
    private volatile int deviceCount = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.member_setting_debug_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Widgets are looked up through the activity rather than the fragment's own view, which
        // works because by this callback the inflated layout is attached to the activity's
        // hierarchy.
        context = getActivity();

        btnResetLogFile = getActivity().findViewById(R.id.btnResetLogFile);
        btnResetLogFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doResetLogFile();
            }
        });

        devURL = getActivity().findViewById(R.id.devURL);
        devMsg = getActivity().findViewById(R.id.devMsg);
        tvAccidentHighRangeTitle = getActivity().findViewById(R.id.tvAccidentHighRangeTitle);
        tvAccidentMidRangeTitle = getActivity().findViewById(R.id.tvAccidentMidRangeTitle);
        tvAccidentLowRangeTitle = getActivity().findViewById(R.id.tvAccidentLowRangeTitle);
        tvBTDevices = getActivity().findViewById(R.id.tvBTDevices);

        seekBarAccidentHighRange = getActivity().findViewById(R.id.seekBarAccidentHighRange);
        // Each slider starts from its saved preference, or from defaults of 40, 20 and 5 for high,
        // mid and low, which already satisfy low <= mid <= high. The listener is attached after
        // setProgress, so the title has to be written by hand here.
        int progress = Utils.getPreferences_Integer(context, "ACCIDENT_HIGH_RANGE", 40);
        seekBarAccidentHighRange.setProgress(progress);
        tvAccidentHighRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_high_range) + " (" + progress + ")");
        seekBarAccidentHighRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Updates only the label while dragging; nothing is saved until the finger lifts
                // in onStopTrackingTouch.
                tvAccidentHighRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_high_range) + " (" + progress + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving on release means one preference write per drag instead of one per
                // progress step.
                int progress = seekBar.getProgress();
                Utils.setPreferences_Integer(context, "ACCIDENT_HIGH_RANGE", progress);
                tvAccidentHighRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_high_range) + " (" + progress + ")");

                //Setting the subbordinates
                if (progress < seekBarAccidentLowRange.getProgress()) {
                    // setProgress on another bar also fires that bar's onProgressChanged, which
                    // rewrites its title; the explicit setText below gives the same text, so the
                    // label is right either way.
                    seekBarAccidentLowRange.setProgress(progress);
                    Utils.setPreferences_Integer(context, "ACCIDENT_LOW_RANGE", progress);
                    tvAccidentLowRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_low_range) + " (" + progress + ")");
                }

                if (progress < seekBarAccidentMidRange.getProgress()) {
                    seekBarAccidentMidRange.setProgress(progress);
                    Utils.setPreferences_Integer(context, "ACCIDENT_MID_RANGE", progress);
                    tvAccidentMidRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_mid_range) + " (" + progress + ")");
                }

            }
        });

        seekBarAccidentMidRange = getActivity().findViewById(R.id.seekBarAccidentMidRange);
        progress = Utils.getPreferences_Integer(context, "ACCIDENT_MID_RANGE", 20);
        seekBarAccidentMidRange.setProgress(progress);
        tvAccidentMidRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_mid_range) + " (" + progress + ")");
        seekBarAccidentMidRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                tvAccidentMidRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_mid_range) + " (" + progress + ")");

            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                Utils.setPreferences_Integer(context, "ACCIDENT_MID_RANGE", progress);
                tvAccidentMidRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_mid_range) + " (" + progress + ")");

                //Setting the subbordinates
                if (progress > seekBarAccidentHighRange.getProgress()) {
                    seekBarAccidentHighRange.setProgress(progress);
                    Utils.setPreferences_Integer(context, "ACCIDENT_HIGH_RANGE", progress);
                    tvAccidentHighRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_high_range) + " (" + progress + ")");
                }

                if (progress < seekBarAccidentLowRange.getProgress()) {
                    seekBarAccidentLowRange.setProgress(progress);
                    Utils.setPreferences_Integer(context, "ACCIDENT_LOW_RANGE", progress);
                    tvAccidentLowRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_low_range) + " (" + progress + ")");
                }

            }
        });

        seekBarAccidentLowRange = getActivity().findViewById(R.id.seekBarAccidentLowRange);
        progress = Utils.getPreferences_Integer(context, "ACCIDENT_LOW_RANGE", 5);
        seekBarAccidentLowRange.setProgress(progress);
        tvAccidentLowRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_low_range) + " (" + progress + ")");
        seekBarAccidentLowRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                tvAccidentLowRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_low_range) + " (" + progress + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                Utils.setPreferences_Integer(context, "ACCIDENT_LOW_RANGE", progress);
                tvAccidentLowRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_low_range) + " (" + progress + ")");

                //Setting the subbordinates
                if (progress > seekBarAccidentHighRange.getProgress()) {
                    seekBarAccidentHighRange.setProgress(progress);
                    Utils.setPreferences_Integer(context, "ACCIDENT_HIGH_RANGE", progress);
                    tvAccidentHighRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_high_range) + " (" + progress + ")");
                }

                if (progress > seekBarAccidentMidRange.getProgress()) {
                    seekBarAccidentMidRange.setProgress(progress);
                    Utils.setPreferences_Integer(context, "ACCIDENT_MID_RANGE", progress);
                    tvAccidentMidRangeTitle.setText(getString(R.string.member_setting_tab_debug_accident_mid_range) + " (" + progress + ")");
                }
            }
        });

        // prepare "reset user fusepoints" button
        btnResetUserFusepoints = getActivity().findViewById(R.id.btnResetUserFusepoints);
        btnResetUserFusepoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The method name keeps its spelling; renaming it means changing this call too.
                doReseUserFusepointsFile();
            }
        });

        btnResetPrefVals = getActivity().findViewById(R.id.btnResetPrefVals);
        btnResetPrefVals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset(delete) SQLite VehicleProfile table
                boolean success = VehicleProfileDAO.deleteALLVehiclesFromSQLiteDB(context);

                // Reset(delete) SQLite TripHistory table
                TripHistoryDAO.deleteAllTripsFromSQLiteDB(context);

                //Set vehicles to null
                Utils.memberVehicles = null;

                //Reset ABOUT_STRING
                Utils.setPreferences_String(context, "ABOUT_STRING", "");

                // The success text mentions only the vehicle table and the about string, even
                // though trips and the cached vehicle list were also cleared above.
                if (success)
                    Toast.makeText(context, "Utils.KEY_ABOUT_STRING, SQLLite VEHICLEPROFILE table  cleared", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, "NOT cleared", Toast.LENGTH_LONG).show();

            }
        });

        btnExpoerLocalDb = getActivity().findViewById(R.id.btnExportLocalDb);
        btnExpoerLocalDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Any failure is only printed to the stack trace; the user gets no toast
                    // either way.
                    Utils.exportDb(context);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // The dev flag falls back to Utils.devEnvironmentByPass when no preference is stored.
        // INVISIBLE keeps the hidden widgets' space in the layout. The log reset, export, engine
        // light and test buttons are not toggled here, so they stay as the layout declares them.
        if (Utils.getPreferences_Boolean(context, "DEV_ENVIRONMENT", Utils.devEnvironmentByPass)) {
            btnResetUserFusepoints.setVisibility(View.VISIBLE);
            seekBarAccidentHighRange.setVisibility(View.VISIBLE);
            seekBarAccidentMidRange.setVisibility(View.VISIBLE);
            seekBarAccidentLowRange.setVisibility(View.VISIBLE);
            devURL.setVisibility(View.VISIBLE);
            devURL.setText("API URL:" + Utils.API_URL_DEVELOPMENT);
            devMsg.setVisibility(View.VISIBLE);
            btnResetPrefVals.setVisibility(View.VISIBLE);
        } else {
            btnResetUserFusepoints.setVisibility(View.INVISIBLE);
            seekBarAccidentHighRange.setVisibility(View.INVISIBLE);
            seekBarAccidentMidRange.setVisibility(View.INVISIBLE);
            seekBarAccidentLowRange.setVisibility(View.INVISIBLE);
            devURL.setVisibility(View.INVISIBLE);
            devMsg.setVisibility(View.INVISIBLE);
            btnResetPrefVals.setVisibility(View.INVISIBLE);
        }

        resetEngineLigth = getActivity().findViewById(R.id.resetEngineLigth);

        // Text colour mirrors the shared flag: green while no reset has been flagged, red once it
        // is set.
        if (!Utils.cloudSentResetEngineLight) {
            resetEngineLigth.setTextColor(Color.GREEN);
        } else {
            resetEngineLigth.setTextColor(Color.RED);
        }

        resetEngineLigth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works as a toggle. With the flag false the press turns the text red and posts
                // the notification, and performResetEngineLight sets the flag true. With the flag
                // true the press only clears it and turns the text green, with no notification.
                if (!Utils.cloudSentResetEngineLight) {
                    resetEngineLigth.setTextColor(Color.RED);
                    performResetEngineLight("***ResetEngineLight Test***", "ResetEngineLight Btn pressed ", "VIN TEST");
                } else {
                    resetEngineLigth.setTextColor(Color.GREEN);
                    Utils.cloudSentResetEngineLight = false;
                }

            }
        });

        testBtn = getActivity().findViewById(R.id.testBtn);
        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast text says no action, yet Utils.getBenefits is still called right after
                // it.
                Toast.makeText(context, " no  action ", Toast.LENGTH_LONG).show();
                Utils.getBenefits(context);
            }
        });


    }

    /**
     * Sets the shared reset flag before posting, so the button colour logic sees true even if
     * showing the notification fails. An empty title is replaced with the reset-engine-light
     * string. The notification reuses the turn-on-Bluetooth icons and message type and passes
     * Utils.currentTripObj, whatever that holds at the moment.
     */
    private void performResetEngineLight(String title, String text, String subText) {


        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSettingDebugFragment.performResetEngineLight() TEST Btn");

        Utils.cloudSentResetEngineLight = true;
        title = (title.equals("")) ? getString(R.string.action_reset_engine_light) : title;
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.notification_turn_on_bluetooth_big);
        int smallIconId = R.drawable.notification_turn_on_bluetooth_small;
        NotificationHelper.showNotification(context, title, text, subText, smallIconId, bitmap, Utils.currentTripObj, MessageDataType.PUSH_TURN_BT_ON_RETENTION, true);


    }

    private void BTDiscovery() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        deviceCount = 0;
        mBluetoothAdapter.startDiscovery();

    }

    private void addCarSimulate() {
        Intent launchNewIntent = new Intent(context, AddAnotherCar.class);
        launchNewIntent.putExtra("VIN", "2C4RDGBG0CR288143");
        launchNewIntent.putExtra("CarUnitID", "CarUnitID123");
        launchNewIntent.putExtra("isNoCan", false);
        launchNewIntent.putExtra("isHasSniffingOdometer",false);
        launchNewIntent.putExtra("accumulatedOdometer", 1234);

        startActivityForResult(launchNewIntent, 11);
    }


    private void generateNotification() {

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("isNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(context)
                .setContentTitle("support@training.example")
                .setContentText("Subject - Android Class")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, n);

    }

    private String getDeviceResolution() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "LDPI";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "MDPI";
            case DisplayMetrics.DENSITY_TV:
                return "TV";
            case DisplayMetrics.DENSITY_HIGH:
                return "HDPI";
            case DisplayMetrics.DENSITY_XHIGH:
                return "XHDPI";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "XXHDPI";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "XXXHDPI";
            default:
                return "Unknown";
        }
    }

    /**
     * Utils.clearLog reports success as a boolean, and the toast shown depends only on that
     * result.
     */
    protected void doResetLogFile() {
        boolean ok = Utils.clearLog(context);
        if (ok)
            Toast.makeText(context, getString(R.string.reset_log_file_ok), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, getString(R.string.reset_log_file_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the shared fusepoints object with a freshly initialised one. If initialisation
     * returns null, the error toast shows and the shared field is left null for the rest of the
     * app.
     */
    protected void doReseUserFusepointsFile() {
        Utils.userFusepointsObject = Utils.initUserFusepointsObject(context);
        if (Utils.userFusepointsObject != null)
            Toast.makeText(context, getString(R.string.reset_user_fusepoints_file_ok), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, getString(R.string.reset_user_fusepoints_file_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        // Registering in onResume and unregistering in onPause keeps the receiver from writing
        // into views while the screen is not visible.
        super.onResume();

        //Network
        IntentFilter intentFilter = new IntentFilter("ACTION_NETWORK_STATUS");

        //BluetoothDiscovery
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);

        // One filter carries both actions, so a single receiver instance handles network status
        // and Bluetooth finds and tells them apart by action.
        context.registerReceiver(myReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSettingDebugFragment.onPause()");

        // unregisterReceiver throws when the receiver is not registered, for example if onResume
        // never completed. The catch logs that case instead of letting onPause crash.
        try {
            if (myReceiver != null) {
                context.unregisterReceiver(myReceiver);
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in MemberSettingDebugFragment.onPause(): " + e.getMessage());
        }
    }

    private void getScreenParams() {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }


    /**
     * Inner class, so it writes straight into the fragment's devMsg and tvBTDevices fields and its
     * deviceCount counter.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            //Network
            if (action.equals("ACTION_NETWORK_STATUS")) {

                // A missing status extra reads as false, and a missing URL prints as null in the
                // message.
                Boolean statusNetwork = intent.getBooleanExtra("EXTRA_NETWORK_STATUS", false);
                String url = intent.getStringExtra("EXTRA_NETWORK_STATUS_URL");
                devMsg.setText("Connection to " + url + ": " + statusNetwork);
            }

            //BT
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                deviceCount++;
                tvBTDevices.setText(
                        tvBTDevices.getText() + "\n" + deviceCount + ". " + device.getName() + " : " + device.getAddress());


            }

        }

    }


}
