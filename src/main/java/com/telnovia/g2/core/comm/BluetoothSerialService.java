/*
 * Holds one RFCOMM link to a Bluetooth device and passes its traffic and status to a Handler.
 * connected() cancels any earlier reader, opens an insecure RFCOMM socket to the serial-port
 * service record and, once it is connected, starts a ConnectedThread. That thread posts each chunk
 * it reads as MESSAGE_READ; connected() then posts the device name and a STATE_CONNECTED change.
 * write() sends bytes only while the state is STATE_CONNECTED, and stop() cancels the reader and
 * posts STATE_NONE. mState and mConnectedThread are shared between caller threads and guarded by
 * this object's monitor.
 */
package com.telnovia.g2.core.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BluetoothSerialService {
    /**
     * STATE_CONNECTED (3) and STATE_NONE (0) are the only values mState is given here; each change
     * is posted as arg1 of MESSAGE_STATE_CHANGE.
     */
    public static final int STATE_CONNECTED = 3;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private ConnectedThread mConnectedThread;
    public static final int STATE_NONE = 0;
    private int mState;

    BluetoothSerialService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
        Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothSerialService mAdapter= " + mAdapter.getName());
    }

    /**
     * Updates the state and tells the Handler in one step; arg2 is always -1 and carries nothing.
     */
    private synchronized void setState(int stateFlag) {
        mState = stateFlag;
        mHandler.obtainMessage(BluetoothDeviceHandler.MESSAGE_STATE_CHANGE, stateFlag, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * The whole method holds the monitor, so the blocking socket.connect() also holds up
     * getState(), stop() and the state check in write() until it returns or fails.
     */
    public synchronized void connected(BluetoothDevice mmDevice) {
        BluetoothSocket socket = null;
        try {
            // The previous reader is cancelled first so its socket is closed before a new one is
            // opened to the device.
            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothSerialService.connected() cancel thread : " + e.getMessage());
        }
        try {
            // Serial Port Profile UUID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            socket = mmDevice.createInsecureRfcommSocketToServiceRecord(uuid);
            // connect() blocks until the link is made or throws.
            if (socket != null && !socket.isConnected())
                socket.connect();
        } catch (Exception ex) {
            // A failed connect starts discovery and is logged here; the socket may still be
            // non-null but unconnected, which the check below handles.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothAdapter.startDiscovery();

            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothSerialService.connected(): device is " + mmDevice.getName() + " socket is " + socket + " EXCEPTION: " + ex.getMessage());
        }
        // Success is judged by isConnected() rather than by the absence of an exception.
        if (socket != null && socket.isConnected()) {

            mConnectedThread = new ConnectedThread(socket);
            mConnectedThread.start();

            Message msg = mHandler.obtainMessage(BluetoothDeviceHandler.MESSAGE_DEVICE_NAME);
            Bundle bundle = new Bundle();
            // The receiving handler has to read the device name under the key "Telnovia".
            bundle.putString("Telnovia", mmDevice.getName());
            msg.setData(bundle);
            mHandler.sendMessage(msg);

            // The state is set last, after the thread is running, so a write() that sees
            // STATE_CONNECTED finds mConnectedThread already assigned.
            setState(STATE_CONNECTED);
        } else {
            // Failure path: the unconnected socket is closed and stop() posts STATE_NONE.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothSerialService.connected() close socket : " + e.getMessage());
                }
            }
            stop();
        }
    }

    public synchronized void stop() {
        try {
            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            setState(STATE_NONE);
            Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothSerialService.stop(): STATE_NONE");
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothSerialService.stop(): " + e.getMessage());
        }
    }

    /**
     * The thread reference is taken under the lock but the write runs outside it, so a slow stream
     * write does not block the synchronized methods; bytes are dropped without notice when not
     * connected.
     */
    public void write(byte[] bytes) {

        ConnectedThread t;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            t = mConnectedThread;
        }
        t.write(bytes);
    }

    /**
     * Only posts a "toast" message to the Handler; mState and mConnectedThread are left as they
     * are.
     */
    private void connectionLost() {
        Message msg = mHandler.obtainMessage(BluetoothDeviceHandler.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Device connection was lost");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }


    /**
     * Owns the connected socket and reads from it until cancel() clears isRun or an exception ends
     * the loop.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private volatile boolean isRun = true;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            // If getInputStream() or getOutputStream() throws, the field stays null; run() checks
            // the input stream for null before reading.
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = mmSocket.getInputStream();
                tmpOut = mmSocket.getOutputStream();
            } catch (IOException e) {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothSerialService.ConnectedThread(): " + e.getMessage());
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            // The 1024-byte buffer is reused, so each read is copied into an array of its exact
            // length; a 37-byte read posts a 37-byte array with arg1 = 37.
            byte[] buffer = new byte[1024];
            int bytes;
            while (isRun) {
                try {
                    if (isRun && mmSocket != null && mmSocket.isConnected() && mmInStream != null) {
                        // read() is only called when bytes are waiting, so the loop never blocks
                        // and rechecks isRun on every pass.
                        if (mmInStream.available() > 0) {
                            bytes = mmInStream.read(buffer);
                            byte[] subbuffer = new byte[bytes];
                            System.arraycopy(buffer, 0, subbuffer, 0, subbuffer.length);
                            mHandler.obtainMessage(BluetoothDeviceHandler.MESSAGE_READ, bytes, -1, subbuffer).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one caused by cancel() closing the socket, posts
                    // the lost-connection message and ends the thread.
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothSerialService.ConnectedThread.run(): Disconnected by HW " + e.getMessage());
                    connectionLost();
                    break;
                }
            }
        }

        /**
         * An IOException here is logged and not rethrown, so the caller is not told the write
         * failed.
         */
        public void write(byte[] buffer) {
            try {
                if (mmSocket.isConnected()) {
                    mmOutStream.write(buffer);
                }
            } catch (IOException e) {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothSerialService.ConnectedThread.write(): " + e.getMessage());
            }
        }

        public void cancel() {
            try {
                // The flag is cleared before closing so the loop exits on its next check even if
                // no stream call fails.
                isRun = false;
                mmSocket.close();
            } catch (Exception e) {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothSerialService.ConnectedThread.cancel(): " + e.getMessage());
            }
        }
    }

}
