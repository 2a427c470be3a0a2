// Stand-in for Realm Java's io.realm.RealmMigration. The in-memory store never migrates, so
// nothing calls it; it exists so the app's migration compiles.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
