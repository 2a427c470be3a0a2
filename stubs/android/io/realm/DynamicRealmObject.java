// Stand-in for Realm Java's io.realm.DynamicRealmObject, a row seen by a migration, which the
// in-memory store never runs.
package io.realm;

public abstract class DynamicRealmObject {
    public abstract void setBoolean(String fieldName, boolean value);
}
