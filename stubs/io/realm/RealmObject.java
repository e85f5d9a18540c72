// Stand-in for Realm Java (io.realm.RealmObject): base of the models; the store marks its managed objects
// in the transient fields below (Gson skips them).
package io.realm;

public abstract class RealmObject {
    transient Store realmStore;
    transient long realmRid;
    transient boolean realmDeleted;

    public final void deleteFromRealm() {
        if (realmStore == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        realmStore.lock.lock();
        try {
            realmStore.delete(this);
        } finally {
            realmStore.lock.unlock();
        }
    }

    /** False once deleted; an unmanaged object is valid. */
    public final boolean isValid() { return !realmDeleted; }
}
