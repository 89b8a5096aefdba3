package com.telnovia.g2.core.enums;

public class TelnoviaDeviceMessages {
    /**
     * Referred to as TelnoviaDeviceMessages.Message, separate from android.os.Message.
     */
    public enum Message {BLUETOOTH_NOT_SUPPORTED, BLUETOOTH_NOT_ENABLED, DEVICE_NOT_PAIRED};
}
