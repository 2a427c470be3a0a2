// Stand-in for Realm Java's io.realm.RealmResults: the live result of a query. size() and get()
// run the query again whenever the store changed (and, inside a write transaction, on every
// size(), since field writes there are not seen otherwise); iterating works on a snapshot.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final RealmQuery.Predicate predicate;
    private final List<RealmQuery.Path> sortPaths;
    private final List<Sort> sortOrders;

    private List<E> rows;
    private long rowsVersion;

    RealmResults(Realm realm, Class<E> clazz, RealmQuery.Predicate predicate, List<RealmQuery.Path> sortPaths, List<Sort> sortOrders) {
        this.realm = realm;
        this.clazz = clazz;
        this.predicate = predicate;
        this.sortPaths = sortPaths;
        this.sortOrders = sortOrders;
    }

    private List<E> rows(boolean always) {
        if (rows == null || always || rowsVersion != realm.store.version) {
            rows = RealmQuery.evaluate(realm, clazz, predicate, sortPaths, sortOrders);
            rowsVersion = realm.store.version;
        }
        return rows;
    }

    @Override
    public int size() {
        return rows(realm.isInTransaction()).size();
    }

    @Override
    public E get(int location) {
        return rows(false).get(location);
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows(realm.isInTransaction()))).iterator();
    }

    /**
     * Deletes every object in the results from the Realm; true when there was any.
     */
    public boolean deleteAllFromRealm() {
        realm.checkIfInTransaction();
        List<E> toDelete = new ArrayList<>(rows(true));
        for (E object : toDelete) {
            realm.store.remove((RealmObject) object);
        }
        return !toDelete.isEmpty();
    }

    /**
     * The same results sorted by the field; the previous order breaks its ties.
     */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        List<RealmQuery.Path> paths = new ArrayList<>(sortPaths);
        List<Sort> orders = new ArrayList<>(sortOrders);
        paths.add(0, new RealmQuery.Path(clazz, fieldName));
        orders.add(0, sortOrder);
        return new RealmResults<>(realm, clazz, predicate, paths, orders);
    }
}
