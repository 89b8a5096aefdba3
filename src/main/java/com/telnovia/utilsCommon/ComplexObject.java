/*
 * Extends a String-keyed Hashtable with a name, lookups that fall back from the exact key to its
 * lower-case form, and put helpers that turn ints, longs, booleans and dates into strings before
 * storing. Every write goes through the overridden put, including the helpers and the Map
 * constructor; that put first removes any entry under the lower-cased key and then skips null
 * values. AddObject nests another instance under its name.
 */
package com.telnovia.utilsCommon;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class ComplexObject extends Hashtable<String, Object> {

    public String name = "";

    public ComplexObject() {

    }

    public ComplexObject(String name) {
        super();
        this.name = name;
    }

    public ComplexObject(Map<String, ?> map) {
        super();

        for (String key : map.keySet()) {
            this.put(key, map.get(key));
        }
    }

    public boolean ContainsKeyNoCase(String key) {
        if (super.containsKey(key)) {
            return true;
        }

        if (super.containsKey(key.toLowerCase())) {
            return true;
        }

        return false;
    }

    /**
     * Overloads rather than overrides Hashtable.get(Object), so only calls whose argument is typed
     * String get the fallback; e.g. with "name" stored, get("NAME") finds it, but with "Name"
     * stored it returns null.
     */
    public Object get(String key) {
        if (super.containsKey(key)) {
            return super.get(key);
        }

        if (super.containsKey(key.toLowerCase())) {
            return super.get(key.toLowerCase());
        }

        return null;
    }

    public void AddObject(ComplexObject obj) {
        if (obj != null) {
            this.put(obj.name, obj);
        }
    }

    public void PutInt(String key, int value) {
        this.put(key, Integer.toString(value));
    }

    public void PutIntPercents(String key, int value) {
        this.put(key, Integer.toString(value) + "%");
    }

    public void PutLongPercents(String key, long value) {
        this.put(key, Long.toString(value) + "%");
    }

    public void PutLong(String key, Long value) {
        this.put(key, Long.toString(value));
    }

    public void PutBoolean(String key, Boolean value) {
        this.put(key, Boolean.toString(value));
    }

    public void PutDate(String key, Date d) {
        this.put(key, Convert.DateToString(d));
    }

    @Override
    public Object put(String key, Object value) {
        // The removal runs before the null check, so put("Name", null) still drops a stored "name"
        // entry while keeping "Name" and storing nothing new.
        if (containsKey(key.toLowerCase())) {
            remove(key.toLowerCase());
        }
        if (value == null) {
            return null;
        }
        return super.put(key, value);
    }

}
