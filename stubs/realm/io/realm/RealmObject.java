/*
 * Stand-in for Realm's RealmObject (see Realm.java for why Realm itself cannot run here): the base
 * class of the stored entities. An object is managed while a store holds it.
 */
package io.realm;

public abstract class RealmObject {

    transient Realm.Store store;

    /** Removes this stored object from its Realm (inside a write transaction). */
    public final void deleteFromRealm() {
        if (store == null) throw new IllegalStateException("Object not managed by Realm, so it cannot be removed");
        if (!store.lock.isHeldByCurrentThread()) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction");
        store.delete(this);
    }
}
