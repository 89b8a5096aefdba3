/*
 * Pairs an array of VehicleProfile objects with archivedGIDs, which starts as an empty string
 * while the array starts null.
 */
package com.telnovia.messages;

public class AllVehicleProfileWithArch {
    public VehicleProfile[] vehicleProfile;
    public String archivedGIDs = "";

    public VehicleProfile[] getVehicleProfile() {
        return vehicleProfile;
    }
    public void setVehicleProfile(VehicleProfile[] vehicleProfile) {
        this.vehicleProfile = vehicleProfile;
    }

    public String getArchivedGIDs() {
        return archivedGIDs;
    }
    public void setArchivedGIDs(String archivedGIDs) {
        this.archivedGIDs = archivedGIDs;
    }
}
