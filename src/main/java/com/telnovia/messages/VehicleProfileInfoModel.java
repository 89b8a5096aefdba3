/*
 * Holds a reduced vehicle summary behind private fields: ids, VIN, maker, model, year, unit id,
 * plate, archive and owner flags, and an odometer value. Strings start empty, flags false and the
 * odometer at zero. Each setter only overwrites its field.
 */
package com.telnovia.messages;

/**
 * VehicleProfileInfoModel.
 *
 * Keeps basic information about a vehicle such as model, year and license plate.
 */
public class VehicleProfileInfoModel {
    private String ID = "";
    private String VIN = "";
    private String OEM = "";
    private String Model = "";
    private String Year = "";
    private String CarUnitID = "";
    private String LicensePlate = "" ;
    private boolean IsArchive = false;
    private boolean IsOwner = false;
    private int odometer = 0;

    public String getCarUnitID() {
        return CarUnitID;
    }

    public void setCarUnitID(String carUnitID) {
        // No this. is needed because the parameter carUnitID differs in case from the field
        // CarUnitID.
        CarUnitID = carUnitID;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getVIN() {
        return VIN;
    }

    public void setVIN(String VIN) {
        this.VIN = VIN;
    }

    public String getOEM() {
        return OEM;
    }

    public void setOEM(String OEM) {
        this.OEM = OEM;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public String getYear() {
        return Year;
    }

    public void setYear(String year) {
        Year = year;
    }

    public String getLicensePlate() {
        return LicensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        LicensePlate = licensePlate;
    }

    /**
     * Named isIsArchive because the field already begins with Is; under JavaBeans naming the
     * boolean property reads as isArchive.
     */
    public boolean isIsArchive() {
        return IsArchive;
    }

    public void setIsArchive(boolean isArchive) {
        IsArchive = isArchive;
    }

    public boolean isIsOwner() {
        return IsOwner;
    }

    public void setIsOwner(boolean IsOwner) {
        // this. is required because the parameter IsOwner shadows the field.
        this.IsOwner = IsOwner;
    }

    public int getOdometer() {
        return odometer;
    }

    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }
}
