/* Stand-in for Realm's Sort (see Realm.java for why Realm itself cannot run here). */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
