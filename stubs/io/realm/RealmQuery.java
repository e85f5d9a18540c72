// Stand-in for Realm Java (io.realm.RealmQuery), the conditions the app uses. Conditions join with AND;
// or() starts another group, and an object matches when all conditions of one group match.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Store.Meta meta;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private Field sortField;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        this.meta = Store.meta(clazz);
        groups.add(new ArrayList<>());
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        Field f = meta.field(fieldName);
        groups.get(groups.size() - 1).add(o -> test.test(Store.get(f, o)));
        return this;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
        return Objects.equals(a, b);
    }

    private static boolean number(Object v) { return v instanceof Number; }

    public RealmQuery<E> equalTo(String fieldName, String value) { return add(fieldName, v -> Objects.equals(v, value)); }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        if (casing != Case.INSENSITIVE) return equalTo(fieldName, value);
        return add(fieldName, v -> v == null ? value == null : value != null && v.toString().equalsIgnoreCase(value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) { return add(fieldName, v -> same(v, value)); }

    public RealmQuery<E> equalTo(String fieldName, Long value) { return add(fieldName, v -> same(v, value)); }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) { return add(fieldName, v -> Objects.equals(v, value)); }

    public RealmQuery<E> notEqualTo(String fieldName, String value) { return add(fieldName, v -> !Objects.equals(v, value)); }

    public RealmQuery<E> in(String fieldName, String[] values) { return add(fieldName, v -> java.util.Arrays.asList(values).contains(v)); }

    public RealmQuery<E> between(String fieldName, long from, long to) {
        return add(fieldName, v -> number(v) && ((Number) v).longValue() >= from && ((Number) v).longValue() <= to);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return add(fieldName, v -> number(v) && ((Number) v).longValue() > value);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return add(fieldName, v -> number(v) && ((Number) v).longValue() < value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, v -> number(v) && ((Number) v).longValue() <= value);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    /** Ascending; null first. */
    public RealmQuery<E> sort(String fieldName) {
        sortField = meta.field(fieldName);
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        this.limit = limit;
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<E> run() {
        Store store = realm.store;
        store.lock.lock();
        List<E> found = new ArrayList<>();
        try {
            for (RealmObject o : store.typed(clazz).objects) {
                for (List<Predicate<Object>> group : groups) {
                    if (group.stream().allMatch(p -> p.test(o))) {
                        found.add((E) o);
                        break;
                    }
                }
            }
        } finally {
            store.lock.unlock();
        }
        if (sortField != null) {
            found.sort((a, b) -> {
                Comparable x = (Comparable) Store.get(sortField, a);
                Comparable y = (Comparable) Store.get(sortField, b);
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
            });
        }
        if (limit > 0 && found.size() > limit) found = new ArrayList<>(found.subList(0, (int) limit));
        return found;
    }

    public long count() { return run().size(); }

    public RealmResults<E> findAll() { return new RealmResults<>(realm, run()); }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }
}
