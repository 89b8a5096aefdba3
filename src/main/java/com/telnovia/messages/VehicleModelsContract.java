/*
 * One vehicle model entry tied to a make through VehicleMakeID; toString yields DisplayName, or an
 * empty string when that is null.
 */
package com.telnovia.messages;

public class VehicleModelsContract
{
    public Integer ID = null;
    public String DisplayName = null;
    public String Description = null;
    public int OrderIndex = 0;
    public Integer ResourcePropID = null;
    public boolean IsArchived = false;
    public Integer VehicleMakeID = null;

    @Override
    public String toString() {
        return  DisplayName == null ? "" : DisplayName;
    }
}
