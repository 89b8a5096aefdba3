/*
 * Reverse-geocodes one position into an AddressModel when it is built. Both constructors first
 * store two map links built from the latitude and longitude. They then ask the platform Geocoder
 * for a single result and copy its first three address lines into address, city and country, and
 * its admin area into cities. Failures are only logged, so the model always has its links but may
 * lack the geocoded parts.
 */
package com.telnovia.g2.core.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

import java.util.Locale;

public class TakeCurrentAddress {

    private double longitude;
    private double latitude;
    private AddressModel addressModel;
    private Geocoder geocoder;

    public TakeCurrentAddress(Context context) {
        // Utils.lastKnownLocation must be set before this runs; it is read outside the try, so a
        // null here is not caught.
        Location location = Utils.lastKnownLocation;
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        addressModel = new AddressModel();

        addressModel.setUrl_route("http://maps.google.com/maps?saddr=" + latitude + "," + longitude);
        addressModel.setUrl("http://maps.google.com/?q=" + latitude + "," + longitude);
        geocoder = new Geocoder(context, Locale.getDefault());

        try {
            // An empty result makes get(0) below throw, which goes to the catch and leaves
            // address, city and country unset; an I/O failure from the geocoder ends the same way.
            addressModel.setAddresses(geocoder.getFromLocation(latitude, longitude, 1)); // Here 1 represent max location result to returned, by documents it recommended 1 to 5
            addressModel.setAddress(addressModel.getAddresses().get(0).getAddressLine(0)); // If any additional address line present than only, check with max available address lines by getMaxAddressLineIndex()
            addressModel.setCity(addressModel.getAddresses().get(0).getAddressLine(1));
            addressModel.setCountry(addressModel.getAddresses().get(0).getAddressLine(2));

            if (addressModel.getAddresses().get(0).getAdminArea() != null) {
                addressModel.setCities(addressModel.getAddresses().get(0).getAdminArea());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "TakeCurrentAddress.TakeCurrentAddress(context): " + e.getMessage());
        }
    }

    /**
     * Same steps, but for coordinates passed in; only the parameters are used, so the latitude and
     * longitude fields stay 0.0.
     */
    public TakeCurrentAddress(Context context, double latitude, double longitude) {
        addressModel = new AddressModel();

        addressModel.setUrl_route("http://maps.google.com/maps?saddr=" + latitude + "," + longitude);
        addressModel.setUrl("http://maps.google.com/?q=" + latitude + "," + longitude);
        geocoder = new Geocoder(context, Locale.getDefault());

        try {
            addressModel.setAddresses(geocoder.getFromLocation(latitude, longitude, 1));
            addressModel.setAddress(addressModel.getAddresses().get(0).getAddressLine(0));
            addressModel.setCity(addressModel.getAddresses().get(0).getAddressLine(1));
            addressModel.setCountry(addressModel.getAddresses().get(0).getAddressLine(2));

            if (addressModel.getAddresses().get(0).getAdminArea() != null) {
                addressModel.setCities(addressModel.getAddresses().get(0).getAdminArea());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "TakeCurrentAddress.TakeCurrentAddress(): " + e.getMessage());
        }
    }

    public AddressModel getAddressModel() {
        return addressModel;
    }

}
