// Stand-in for Realm Java (io.realm.Case): string comparison mode of a query.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
