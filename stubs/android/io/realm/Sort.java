// Stand-in for Realm Java's io.realm.Sort (the sort direction of a query or results).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
