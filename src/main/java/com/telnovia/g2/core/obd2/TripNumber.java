/*
 * Pairs a unit ID with a trip number; LastAddress starts at zero.
 */
package com.telnovia.g2.core.obd2;

public class TripNumber {
    public int UnitID;
    public int TripNumber;
    public int LastAddress;

    public TripNumber(int unitID, int tripNumber) {
        UnitID = unitID;
        TripNumber = tripNumber;
        LastAddress = 0;
    }
}
