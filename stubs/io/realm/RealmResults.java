// Stand-in for Realm Java (io.realm.RealmResults): the objects a query found when it ran; a new query sees
// later writes.
package io.realm;

import io.reactivex.Flowable;
import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int index) { return items.get(index); }

    @Override
    public int size() { return items.size(); }

    public boolean deleteAllFromRealm() {
        if (items.isEmpty()) return false;
        realm.store.lock.lock();
        try {
            for (E o : items) realm.store.delete((RealmObject) o);
            items.clear();
        } finally {
            realm.store.lock.unlock();
        }
        return true;
    }

    /** Emits these results once. */
    public Flowable<RealmResults<E>> asFlowable() { return Flowable.just(this); }
}
