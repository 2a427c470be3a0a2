// Stand-in for Realm Java's io.realm.RealmSchema, used only inside migrations, which the
// in-memory store never runs.
package io.realm;

public abstract class RealmSchema {
    public abstract RealmObjectSchema get(String className);
}
