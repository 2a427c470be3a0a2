// Stand-in for Realm Java's io.realm.RealmObject, the base class of the app's models. An object
// is managed once it is in a Realm's in-memory table (createObject / copyToRealmOrUpdate); the
// table holds that very object, so writes to its fields are the stored values.
package io.realm;

public abstract class RealmObject {
    // The instance that last handed this object out; null while the object is unmanaged.
    transient Realm realm;
    transient boolean removed;

    /**
     * Unmanaged objects are always valid; managed ones stop being valid once deleted, once the
     * Realm file is deleted, or once their Realm instance is closed.
     */
    public final boolean isValid() {
        if (realm == null) {
            return true;
        }
        return !removed && !realm.isClosed();
    }

    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (!isValid()) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        realm.checkIfInTransaction();
        realm.store.remove(this);
    }
}
