// Stand-in for Realm Java (io.realm.RealmSchema): the tables of a store, as a migration edits them.
package io.realm;

public class RealmSchema {
    private final Store store;

    RealmSchema(Store store) { this.store = store; }

    public RealmObjectSchema get(String className) {
        Store.Table t = store.tables.get(className);
        return t == null ? null : new RealmObjectSchema(store, t);
    }

    public RealmObjectSchema create(String className) {
        if (store.tables.containsKey(className)) throw new IllegalArgumentException("Class already exists: " + className);
        Store.Table t = new Store.Table(className);
        store.tables.put(className, t);
        return new RealmObjectSchema(store, t);
    }

    public boolean contains(String className) { return store.tables.containsKey(className); }
}
