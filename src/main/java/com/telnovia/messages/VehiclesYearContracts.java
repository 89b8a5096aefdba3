/*
 * A display name and id pair, both explicitly null until assigned, with a boxed id.
 */
package com.telnovia.messages;

public class VehiclesYearContracts {
    public String DisplayName = null;
    public Integer ID = null;

}
