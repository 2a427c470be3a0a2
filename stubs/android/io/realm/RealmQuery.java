// Stand-in for Realm Java's io.realm.RealmQuery: conditions over a model class's fields
// (read by reflection; a dotted name such as "poster.uid" follows links), joined by AND, with
// or() binding looser than AND and beginGroup()/endGroup() as parentheses; then sorting.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E> {
    // What a path gives when a link on the way is null: no condition but isNull matches it.
    private static final Object NO_VALUE = new Object();

    private final Realm realm;
    private final Class<E> clazz;
    private final Group root = new Group();
    private final Deque<Group> groups = new ArrayDeque<>();
    private final List<Path> sortPaths = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(root);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(new Condition(path(fieldName)) {
            @Override
            boolean test(Object fieldValue) {
                return valuesEqual(fieldValue, value);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(new Condition(path(fieldName)) {
            @Override
            boolean test(Object fieldValue) {
                return valuesEqual(fieldValue, value);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(new Condition(path(fieldName)) {
            @Override
            boolean test(Object fieldValue) {
                return valuesEqual(fieldValue, value);
            }
        });
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return add(new Condition(path(fieldName)) {
            @Override
            boolean test(Object fieldValue) {
                // An empty array simply matches nothing here, whereas Realm Java's in() throws
                // IllegalArgumentException when given an empty array.
                for (Integer value : values) {
                    if (valuesEqual(fieldValue, value)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(new Condition(path(fieldName)) {
            @Override
            public boolean matches(Object object) {
                Object fieldValue = path.read(object);
                return fieldValue == null || fieldValue == NO_VALUE;
            }

            @Override
            boolean test(Object fieldValue) {
                return fieldValue == null;
            }
        });
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(new StringCondition(path(fieldName), value, casing) {
            @Override
            boolean test(String fieldValue, String value) {
                return fieldValue.contains(value);
            }
        });
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return add(new StringCondition(path(fieldName), value, Case.SENSITIVE) {
            @Override
            boolean test(String fieldValue, String value) {
                return fieldValue.startsWith(value);
            }
        });
    }

    public RealmQuery<E> endsWith(String fieldName, String value) {
        return add(new StringCondition(path(fieldName), value, Case.SENSITIVE) {
            @Override
            boolean test(String fieldValue, String value) {
                return fieldValue.endsWith(value);
            }
        });
    }

    public RealmQuery<E> or() {
        groups.peek().terms.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        add(group);
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() == 1) {
            throw new UnsupportedOperationException("Missing beginGroup()");
        }
        groups.pop();
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /**
     * The first field orders, the next ones break ties. A later sort call takes precedence over
     * an earlier one, which then breaks its ties.
     */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        // The lengths of fieldNames and sortOrders are not compared, whereas Realm Java throws
        // IllegalArgumentException when they differ.
        List<Path> paths = new ArrayList<>();
        for (String fieldName : fieldNames) {
            paths.add(path(fieldName));
        }
        this.sortPaths.addAll(0, paths);
        this.sortOrders.addAll(0, Arrays.asList(sortOrders));
        return this;
    }

    public E findFirst() {
        List<E> rows = evaluate(realm, clazz, root, sortPaths, sortOrders);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, root, new ArrayList<>(sortPaths), new ArrayList<>(sortOrders));
    }

    public long count() {
        return evaluate(realm, clazz, root, sortPaths, sortOrders).size();
    }

    private RealmQuery<E> add(Predicate predicate) {
        List<List<Predicate>> terms = groups.peek().terms;
        terms.get(terms.size() - 1).add(predicate);
        return this;
    }

    Path path(String fieldName) {
        return new Path(clazz, fieldName);
    }

    /**
     * The objects of the class's table that match, in table order or sorted; each is handed
     * out as managed by this Realm instance.
     */
    @SuppressWarnings("unchecked")
    static <E> List<E> evaluate(Realm realm, Class<E> clazz, Predicate predicate, List<Path> sortPaths, List<Sort> sortOrders) {
        // Only checks that the instance is open, not which thread is calling, unlike Realm Java,
        // which rejects queries run from another thread.
        realm.checkIfValid();
        List<E> rows = new ArrayList<>();
        for (RealmObject object : realm.store.table(clazz)) {
            if (predicate.matches(object)) {
                object.realm = realm;
                rows.add((E) object);
            }
        }
        if (!sortPaths.isEmpty()) {
            Collections.sort(rows, new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    for (int i = 0; i < sortPaths.size(); i++) {
                        int result = compareValues(sortPaths.get(i).read(a), sortPaths.get(i).read(b));
                        if (result != 0) {
                            return sortOrders.get(i) == Sort.DESCENDING ? -result : result;
                        }
                    }
                    return 0;
                }
            });
        }
        return rows;
    }

    // null (or a null link on the way) sorts before any value.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        boolean aNull = a == null || a == NO_VALUE;
        boolean bNull = b == null || b == NO_VALUE;
        if (aNull || bNull) {
            return aNull == bNull ? 0 : (aNull ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            // Compares both sides as long, so fractional parts are dropped and 1.2 and 1.7 tie,
            // whereas Realm Java orders float and double fields by their full value.
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    static boolean valuesEqual(Object fieldValue, Object value) {
        if (fieldValue == NO_VALUE) {
            return false;
        }
        if (fieldValue == null || value == null) {
            return fieldValue == value;
        }
        if (fieldValue instanceof Number && value instanceof Number) {
            // Numbers match by their long value, and the field's type is never checked against the
            // value's, whereas Realm Java rejects a condition whose value type does not fit the
            // field, such as an Integer against a double field.
            return ((Number) fieldValue).longValue() == ((Number) value).longValue();
        }
        return fieldValue.equals(value);
    }

    interface Predicate {
        boolean matches(Object object);
    }

    // Terms joined by OR, each a list of predicates joined by AND.
    private static final class Group implements Predicate {
        final List<List<Predicate>> terms = new ArrayList<>();

        Group() {
            terms.add(new ArrayList<>());
        }

        @Override
        public boolean matches(Object object) {
            for (List<Predicate> term : terms) {
                boolean all = true;
                for (Predicate predicate : term) {
                    if (!predicate.matches(object)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private abstract static class Condition implements Predicate {
        final Path path;

        Condition(Path path) {
            this.path = path;
        }

        @Override
        public boolean matches(Object object) {
            Object fieldValue = path.read(object);
            return fieldValue != NO_VALUE && test(fieldValue);
        }

        abstract boolean test(Object fieldValue);
    }

    private abstract static class StringCondition extends Condition {
        private final String value;
        private final Case casing;

        StringCondition(Path path, String value, Case casing) {
            super(path);
            this.value = value;
            this.casing = casing;
        }

        @Override
        boolean test(Object fieldValue) {
            if (!(fieldValue instanceof String) || value == null) {
                return false;
            }
            if (casing == Case.INSENSITIVE) {
                // Folds every letter with toLowerCase(Locale.ROOT), whereas Realm Java's
                // Case.INSENSITIVE folds only Latin-1 characters.
                return test(((String) fieldValue).toLowerCase(Locale.ROOT), value.toLowerCase(Locale.ROOT));
            }
            return test((String) fieldValue, value);
        }

        abstract boolean test(String fieldValue, String value);
    }

    // A field name, or link names then a field name joined by dots, checked against the schema.
    static final class Path {
        private final List<Field> fields = new ArrayList<>();

        Path(Class<?> clazz, String fieldName) {
            Class<?> current = clazz;
            String[] names = fieldName.split("\\.");
            for (int i = 0; i < names.length; i++) {
                Field field = RealmStore.field(current, names[i]);
                if (i < names.length - 1 && !RealmObject.class.isAssignableFrom(field.getType())) {
                    throw new IllegalArgumentException("Invalid query: field '" + names[i] + "' in '" + fieldName + "' is not a link.");
                }
                fields.add(field);
                current = field.getType();
            }
        }

        Object read(Object object) {
            Object current = object;
            for (Field field : fields) {
                if (current == null) {
                    return NO_VALUE;
                }
                current = RealmStore.get(field, current);
            }
            return current;
        }
    }
}
