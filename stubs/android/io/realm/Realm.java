// Stand-in for Realm Java's io.realm.Realm (Android-only native code): an instance opens the
// in-memory tables kept for its configuration's file name; writes happen inside a transaction.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * No thread checks are made, whereas Realm Java throws IllegalStateException when an instance is
 * used from a thread other than the one that opened it.
 */
public class Realm {
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private boolean closed = false;
    private boolean inTransaction = false;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // A new instance is made on every call, whereas Realm Java hands back the same
        // reference-counted instance on a thread, so closing one instance here leaves the others
        // open.
        return new Realm(RealmStore.forFile(defaultConfiguration.getRealmFileName()));
    }

    /**
     * Empties the tables of the configuration's file; objects taken from them become invalid.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // Clears the tables even while instances are open, where Realm Java throws
        // IllegalStateException, and the result is always true.
        RealmStore.forFile(configuration.getRealmFileName()).clear();
        return true;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        inTransaction = false;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkIfInTransaction();
        if (RealmStore.primaryKey(clazz) != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        E object = newInstance(clazz);
        store.add(object);
        object.realm = this;
        return object;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkIfInTransaction();
        Field primaryKey = RealmStore.primaryKey(clazz);
        if (primaryKey == null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has no primary key, use 'createObject(Class<E>)' instead.");
        }
        if (store.findByPrimaryKey(clazz, primaryKey, primaryKeyValue) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue + " .");
        }
        E object = newInstance(clazz);
        RealmStore.set(primaryKey, object, primaryKeyValue);
        store.add(object);
        object.realm = this;
        return object;
    }

    /**
     * Stores a copy of an unmanaged object, or writes its values over the stored object with the
     * same primary key; linked unmanaged objects are stored the same way. The argument stays
     * unmanaged; the stored object is returned.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkIfInTransaction();
        if (object.realm != null && !object.removed) {
            return object;
        }
        Class<? extends RealmObject> clazz = object.getClass();
        Field primaryKey = RealmStore.primaryKey(clazz);
        if (primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
        @SuppressWarnings("unchecked")
        E stored = (E) store.findByPrimaryKey(clazz, primaryKey, RealmStore.get(primaryKey, object));
        boolean isNew = stored == null;
        if (isNew) {
            @SuppressWarnings("unchecked")
            E created = (E) newInstance(clazz);
            stored = created;
        }
        for (Field field : RealmStore.fields(clazz).values()) {
            Object value = RealmStore.get(field, object);
            if (value instanceof RealmObject) {
                value = copyToRealmOrUpdate((RealmObject) value);
            }
            RealmStore.set(field, stored, value);
        }
        if (isNew) {
            store.add(stored);
        }
        stored.realm = this;
        return stored;
    }

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        inTransaction = true;
        store.version++;
    }

    public void commitTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Changes cannot be committed: the Realm is not in a write transaction.");
        }
        inTransaction = false;
        store.version++;
    }

    /**
     * Runs the transaction and commits it. If it throws, the transaction is ended and the
     * exception passed on; the in-memory store keeps no undo copy, so writes made before the
     * exception stay.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            // Realm Java cancels the transaction at this point and rolls its writes back; here the
            // transaction is only marked as ended.
            if (inTransaction) {
                inTransaction = false;
                store.version++;
            }
            throw e;
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    boolean isInTransaction() {
        return inTransaction;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkIfInTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            // The model class itself is instantiated, whereas objects that Realm Java hands out
            // are generated proxy subclasses of it.
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz, e);
        }
    }
}
