package com.melbevel.instarabbi.data.model;

import io.realm.RealmObject;

//Key/value pair stored in Realm
public class Misc extends RealmObject {

    public String theKey;
    public String theValue;
}
