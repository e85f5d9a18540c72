// Stand-in for Realm Java (io.realm.DynamicRealmObject): a row of a store's table read and written by column
// name, as a migration's transform gets it.
package io.realm;

import java.util.LinkedHashMap;
import java.util.List;

public class DynamicRealmObject {
    final Store store;
    final Store.Table table;
    final long rid;
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    DynamicRealmObject(Store store, Store.Table table, long rid) {
        this.store = store;
        this.table = table;
        this.rid = rid;
    }

    private Store.Spec spec(String fieldName) {
        Store.Spec s = table.fields.get(fieldName);
        if (s == null) throw new IllegalArgumentException("Field '" + fieldName + "' does not exist on '" + table.name + "'.");
        return s;
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        spec(fieldName);
        return (E) values.get(fieldName);
    }

    @SuppressWarnings("unchecked")
    public void set(String fieldName, Object value) {
        Store.Spec s = spec(fieldName);
        Object v = value;
        if ("list".equals(s.type)) {
            RealmList<Object> l = new RealmList<>();
            if (value != null) l.addAll((List<Object>) value);
            v = l;
        } else if (s.target == null && value != null) {
            v = Store.coerce(value, s.type);
            if (v == null) throw new IllegalArgumentException("Value of type " + value.getClass().getSimpleName() + " does not fit field '" + fieldName + "' (" + s.type + ").");
        }
        if (v == null && s.required) throw new IllegalArgumentException("Trying to set non-nullable field '" + fieldName + "' to null.");
        values.put(fieldName, v);
    }

    public void setString(String fieldName, String value) { set(fieldName, value); }

    public void setInt(String fieldName, int value) { set(fieldName, value); }

    public void setLong(String fieldName, long value) { set(fieldName, value); }

    public void setBoolean(String fieldName, boolean value) { set(fieldName, value); }

    public void setNull(String fieldName) { set(fieldName, null); }

    @SuppressWarnings("unchecked")
    public RealmList<DynamicRealmObject> getList(String fieldName) {
        Store.Spec s = spec(fieldName);
        if (!"list".equals(s.type)) throw new IllegalArgumentException("Field '" + fieldName + "' is not a list.");
        Object v = values.get(fieldName);
        if (v == null) values.put(fieldName, v = new RealmList<>());
        return (RealmList<DynamicRealmObject>) v;
    }

    public DynamicRealm getDynamicRealm() { return new DynamicRealm(store); }
}
