/*
 * Stand-in for Realm's RealmResults (see Realm.java for why Realm itself cannot run here): the
 * stored objects a query found, in query order.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final Realm realm;

    RealmResults(Realm realm, Collection<E> found) {
        super(found);
        this.realm = realm;
    }

    /** Deletes every object of these results from the Realm (inside a write transaction). */
    public boolean deleteAllFromRealm() {
        if (!realm.isInTransaction()) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction");
        boolean any = !isEmpty();
        for (E object : this) realm.store.delete(object);
        clear();
        return any;
    }
}
