package com.melbevel.instarabbi.data.model;

import io.realm.RealmObject;

//Key/value pair stored in Realm
public class Misc extends RealmObject {

    public String theKey;
    public String theValue;

    // Accessors under the names the callers use
    public void realmSet$theKey(String value) { this.theKey = value; }
    public String realmGet$theValue() { return theValue; }
    public void realmSet$theValue(String value) { this.theValue = value; }
}
