/*
 * Wraps one stored object: an application ID, three string keys, a date key, a type and the object
 * itself as a string, all set through one constructor.
 */
package com.telnovia.messages;

import java.util.Date;

public class DbObjectContract {

    public String ApplicationID;
    public String key1;
    public String key2;
    public String key3;
    public String appObject;
    public Date dateKey;
    public String type;

    /**
     * The arguments run app, three keys, type, dateKey, then the object, which is not the field
     * order. Values are stored as given, with no null check.
     */
    public DbObjectContract(String app, String key1, String key2, String key3,String type, Date dateKey, String obj) {
        super();
        this.ApplicationID = app;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.dateKey = dateKey;
        this.type = type;
        this.appObject = obj;
    }

}
