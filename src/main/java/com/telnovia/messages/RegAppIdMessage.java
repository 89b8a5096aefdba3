/*
 * Bundles an id with a registration id and the device's cellular type, Android type and app
 * version strings; the constructor fills all five fields.
 */
package com.telnovia.messages;

public class RegAppIdMessage
{
    public String ID;
    public String RegId;
    public String CellularType;
    public String AndroidType;
    public String TelnoviaAppVersion;

    public RegAppIdMessage(String ID, String RegId, String CellularType, String AndroidType, String TelnoviaAppVersion) {
        this.ID = ID;
        this.RegId = RegId;
        this.CellularType = CellularType;
        this.AndroidType = AndroidType;
        this.TelnoviaAppVersion = TelnoviaAppVersion;
    }

}
