/*
 * Holds whether a preventive push was received, its date as a string and its km reading, as a
 * plain bean whose getters and setters read and write the fields directly. The no-argument
 * constructor leaves false, an empty date and zero km, and the other constructor sets all three at
 * once.
 */
package com.telnovia.g2.core.obd2;

public class PreventivePushStatus {
    private boolean IfWasPreventivePush = false;
    private String ReceivedPreventivePushDate = "";
    private int ReceivedPreventivePushKm = 0;

    public PreventivePushStatus(){}

    public PreventivePushStatus(boolean ifWasPreventivePush, String receivedPreventivePushDate, int receivedPreventivePushKm) {
        IfWasPreventivePush = ifWasPreventivePush;
        ReceivedPreventivePushDate = receivedPreventivePushDate;
        ReceivedPreventivePushKm = receivedPreventivePushKm;
    }

    public boolean isIfWasPreventivePush() {
        return IfWasPreventivePush;
    }

    public void setIfWasPreventivePush(boolean ifWasPreventivePush) {
        IfWasPreventivePush = ifWasPreventivePush;
    }

    public String getReceivedPreventivePushDate() {
        return ReceivedPreventivePushDate;
    }

    public void setReceivedPreventivePushDate(String receivedPreventivePushDate) {
        ReceivedPreventivePushDate = receivedPreventivePushDate;
    }

    public int getReceivedPreventivePushKm() {
        return ReceivedPreventivePushKm;
    }

    public void setReceivedPreventivePushKm(int  receivedPreventivePushKm) {
        ReceivedPreventivePushKm = receivedPreventivePushKm;
    }
}
