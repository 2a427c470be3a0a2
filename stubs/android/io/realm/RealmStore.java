// Stand-in for the storage of a Realm file (Realm Java keeps it in native code): one in-memory
// table per model class, holding the managed objects themselves, and the field reflection the
// queries and copies use.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RealmStore {
    private static final Map<String, RealmStore> stores = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> fieldsByClass = new HashMap<>();

    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    // Raised on every change the store sees (objects added or removed, a transaction begun or
    // committed), so results know when to run their query again.
    long version = 0;

    static synchronized RealmStore forFile(String realmFileName) {
        RealmStore store = stores.get(realmFileName);
        if (store == null) {
            store = new RealmStore();
            stores.put(realmFileName, store);
        }
        return store;
    }

    List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    void add(RealmObject object) {
        table(object.getClass()).add(object);
        version++;
    }

    void remove(RealmObject object) {
        List<RealmObject> table = table(object.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                break;
            }
        }
        object.removed = true;
        version++;
    }

    // Empties every table, as deleting the file does; objects taken from it become invalid.
    void clear() {
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) {
                object.removed = true;
            }
        }
        tables.clear();
        version++;
    }

    /**
     * The persisted fields of a model class by name: its fields and those of its superclasses
     * below RealmObject, private ones included, except static, transient and @Ignore ones.
     */
    static synchronized Map<String, Field> fields(Class<?> clazz) {
        Map<String, Field> fields = fieldsByClass.get(clazz);
        if (fields == null) {
            fields = new LinkedHashMap<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()) || field.isAnnotationPresent(Ignore.class) || fields.containsKey(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
            fieldsByClass.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        Field field = fields(clazz).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        return field;
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz).values()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    RealmObject findByPrimaryKey(Class<?> clazz, Field primaryKey, Object value) {
        for (RealmObject object : table(clazz)) {
            if (RealmQuery.valuesEqual(get(primaryKey, object), value)) {
                return object;
            }
        }
        return null;
    }
}
