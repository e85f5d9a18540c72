// Stand-in for Realm Java (io.realm.RealmConfiguration): the store file "default.realm" in the app's files
// dir, its schema version and its migration; only the builder calls the app makes.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        file = new File(Realm.filesDir(), "default.realm");
        schemaVersion = b.schemaVersion;
        migration = b.migration;
    }

    public long getSchemaVersion() { return schemaVersion; }

    public static class Builder {
        private long schemaVersion;
        private RealmMigration migration;

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() { return new RealmConfiguration(this); }
    }
}
