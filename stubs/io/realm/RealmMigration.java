// Stand-in for Realm Java (io.realm.RealmMigration): run by the store when its file holds an older schema
// version than the configuration.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
