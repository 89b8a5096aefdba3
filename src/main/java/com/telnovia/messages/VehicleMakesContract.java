/*
 * One vehicle make entry; toString returns DisplayName, or an empty string when that is null, so
 * list displays show the name.
 */
package com.telnovia.messages;

public class VehicleMakesContract
{
    public Integer ID = null;
    public String DisplayName = null;
    public String Description = null;
    public int OrderIndex = 0;
    public Integer ResourcePropID = null;
    public boolean IsArchived = false;

    @Override
    public String toString() {
        return  DisplayName == null ? "" : DisplayName;
    }
}
