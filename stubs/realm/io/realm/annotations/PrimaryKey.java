/*
 * Stand-in for Realm's @PrimaryKey (see io/realm/Realm.java for why Realm itself cannot run here):
 * the field that identifies a stored object; copyToRealmOrUpdate updates the object with that key.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
