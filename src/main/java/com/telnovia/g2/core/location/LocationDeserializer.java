/*
 * Rebuilds an android Location from a JSON object that uses the keys LocationSerializer writes.
 * Every key is optional. A missing provider becomes "unknown", and any other missing key leaves
 * that Location property at its default, so partial JSON still loads.
 */
package com.telnovia.g2.core.location;

import android.location.Location;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class LocationDeserializer implements JsonDeserializer<Location> {
    @Override
    public Location deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
        // If the JSON value is not an object, Gson throws here and no Location is returned.
        JsonObject jsonObject = json.getAsJsonObject();
        Location location = new Location(jsonObject.has("mProvider") ? jsonObject.getAsJsonPrimitive("mProvider").getAsString() : "unknown");

        if (jsonObject.has("mAccuracy")) {
            location.setAccuracy(jsonObject.getAsJsonPrimitive("mAccuracy").getAsFloat());
        }

        if (jsonObject.has("mTime")) {
            location.setTime(jsonObject.getAsJsonPrimitive("mTime").getAsLong());
        }

        if (jsonObject.has("mAltitude")) {
            location.setAltitude(jsonObject.getAsJsonPrimitive("mAltitude").getAsDouble());
        }

        if (jsonObject.has("mLongitude")) {
            location.setLongitude(jsonObject.getAsJsonPrimitive("mLongitude").getAsDouble());
        }

        if (jsonObject.has("mLatitude")) {
            location.setLatitude(jsonObject.getAsJsonPrimitive("mLatitude").getAsDouble());
        }

        if (jsonObject.has("mSpeed")) {
            location.setSpeed(jsonObject.getAsJsonPrimitive("mSpeed").getAsFloat());
        }

        // Only these seven values are restored; no other Location data is read.
        return location;
    }
}
