/*
 * Turns an android Location into a flat JSON object with seven properties: provider, accuracy,
 * time, altitude, longitude, latitude and speed. It uses the same keys LocationDeserializer reads,
 * so these values survive a round trip; all other Location data is dropped.
 */
package com.telnovia.g2.core.location;

import android.location.Location;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LocationSerializer implements JsonSerializer<Location> {
    @Override
    public JsonElement serialize(Location location, Type typeOf, JsonSerializationContext context) {
        JsonObject json = new JsonObject();

        json.addProperty("mProvider", location.getProvider());
        json.addProperty("mAccuracy", location.getAccuracy());
        json.addProperty("mTime", location.getTime());
        json.addProperty("mAltitude", location.getAltitude());
        json.addProperty("mLongitude", location.getLongitude());
        json.addProperty("mLatitude", location.getLatitude());
        json.addProperty("mSpeed", location.getSpeed());

        return json;
    }
}
