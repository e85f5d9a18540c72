// Stand-in for Realm Java (io.realm.Realm), only the members the app calls: a handle on the store of a
// RealmConfiguration (see Store). Reads always see the last commit; writes run in executeTransaction.
package io.realm;

import android.content.Context;
import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm implements Closeable {
    private static Context context;
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    private boolean closed;

    private Realm(Store store) { this.store = store; }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    static synchronized File filesDir() {
        if (context == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        return context.getFilesDir();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() { return defaultConfiguration; }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return new Realm(Store.open(configuration));
    }

    /** Open instances of the configuration on this thread. */
    public static int getLocalInstanceCount(RealmConfiguration configuration) { return Store.localCount(configuration); }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        store.transaction(() -> transaction.execute(this));
    }

    /** Runs the transaction at once, on the calling thread. */
    public void executeTransactionAsync(Transaction transaction) { executeTransaction(transaction); }

    public <E extends RealmObject> E copyToRealm(E object) { return copy(object, false); }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) { return copy(object, true); }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add(copy(o, true));
        return out;
    }

    public void insertOrUpdate(RealmObject object) {
        copy(object, Store.meta(object.getClass()).primaryKey != null);
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        for (RealmObject o : objects) insertOrUpdate(o);
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(E object, boolean update) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        store.lock.lock();
        try {
            store.checkWrite();
            return (E) store.copyIn(object, update, true, new IdentityHashMap<>());
        } finally {
            store.lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        store.lock.lock();
        try {
            return (E) Store.copyOut(object, new IdentityHashMap<>());
        } finally {
            store.lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        store.lock.lock();
        try {
            IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
            List<E> out = new ArrayList<>();
            for (E o : objects) out.add((E) Store.copyOut(o, seen));
            return out;
        } finally {
            store.lock.unlock();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        store.lock.lock();
        try {
            store.checkWrite();
            for (RealmObject o : new ArrayList<>(store.typed(clazz).objects)) store.delete(o);
        } finally {
            store.lock.unlock();
        }
    }

    /** Nothing to do: every read sees the last commit. */
    public void refresh() {
        checkOpen();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        store.release();
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }
}
