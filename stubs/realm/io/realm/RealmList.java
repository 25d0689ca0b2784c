/*
 * Stand-in for Realm's RealmList (see Realm.java for why Realm itself cannot run here): the list
 * type of entity fields that link to other entities. Stored objects keep their lists in the store.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
