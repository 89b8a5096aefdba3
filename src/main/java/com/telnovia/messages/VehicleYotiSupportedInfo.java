/*
 * Three public flags about a vehicle's support status, all false until set.
 */
package com.telnovia.messages;

public class VehicleYotiSupportedInfo {
    public boolean isMustInstallBeacon = false;
    public boolean isKnownVehicleType = false;
    public boolean isYotiSupported = false;
}
