// Stand-in for Realm Java (io.realm.DynamicRealm): the store seen by table and column names, as a
// RealmMigration gets it.
package io.realm;

public class DynamicRealm {
    final Store store;

    DynamicRealm(Store store) { this.store = store; }

    public RealmSchema getSchema() { return new RealmSchema(store); }

    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        Store.Table t = store.tables.get(className);
        if (t == null || t.rows == null) throw new IllegalArgumentException("Class does not exist in this Realm: " + className);
        if (t.primaryKey == null) throw new IllegalStateException(className + " has no primary key defined.");
        for (DynamicRealmObject row : t.rows) {
            if (java.util.Objects.equals(row.values.get(t.primaryKey), primaryKeyValue)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
        }
        DynamicRealmObject row = store.newRow(t);
        row.set(t.primaryKey, primaryKeyValue);
        return row;
    }
}
