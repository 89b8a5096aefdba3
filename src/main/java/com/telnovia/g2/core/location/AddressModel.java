package com.telnovia.g2.core.location;

import android.location.Address;

import java.util.List;

/**
 * The geocoded address of a point and its map links. It travels in the trip JSON; the geocoder
 * results are transient, since Gson cannot rebuild an android.location.Address.
 */
public class AddressModel {

    private String url_route;
    private String url;
    private transient List<Address> addresses;
    private String address = "";
    private String city = "";
    private String country = "";
    private String cities = "";

    public String getUrl_route() {
        return url_route;
    }

    public void setUrl_route(String url_route) {
        this.url_route = url_route;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCities() {
        return cities;
    }

    public void setCities(String cities) {
        this.cities = cities;
    }

    /**
     * Address, city and country joined by ", ", skipping the missing ones; "" when none is set.
     */
    public String getFullAdress() {
        StringBuilder full = new StringBuilder();
        for (String part : new String[]{address, city, country}) {
            if (part != null && !part.isEmpty()) {
                if (full.length() > 0) {
                    full.append(", ");
                }
                full.append(part);
            }
        }
        return full.toString();
    }
}
