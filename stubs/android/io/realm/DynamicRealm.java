// Stand-in for Realm Java's io.realm.DynamicRealm, the schema-level view a migration receives.
// The in-memory store never migrates, so no instance is ever made.
package io.realm;

public abstract class DynamicRealm {
    public abstract RealmSchema getSchema();
}
