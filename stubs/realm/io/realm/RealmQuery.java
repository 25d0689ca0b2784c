/*
 * Stand-in for Realm's RealmQuery (see Realm.java for why Realm itself cannot run here): filters
 * and sorts the stored objects of one class on their fields, read by reflection.
 */
package io.realm;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        Field field = Realm.field(clazz, fieldName);
        conditions.add(o -> same(Realm.read(field, o), value));
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        Field field = Realm.field(clazz, fieldName);
        conditions.add(o -> !same(Realm.read(field, o), value));
        return this;
    }

    public RealmQuery<E> in(String fieldName, Object[] values) {
        Field field = Realm.field(clazz, fieldName);
        conditions.add(o -> Arrays.stream(values).anyMatch(v -> same(Realm.read(field, o), v)));
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(clazz, fieldName);
        Comparator<Object> byField = (a, b) -> compare(Realm.read(field, a), Realm.read(field, b));
        order = sortOrder == Sort.ASCENDING ? byField : byField.reversed();
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        // In this stub, findAll copies the objects that match at the moment it runs into a fixed
        // list, unlike Realm, whose RealmResults stay live and update as the stored objects
        // change.
        List<E> found = new ArrayList<>();
        for (RealmObject o : realm.store.all(clazz))
            if (conditions.stream().allMatch(c -> c.test(o))) found.add((E) o);
        if (order != null) found.sort(order);
        return new RealmResults<>(realm, found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    /** Numbers are equal by value whatever their boxed type; enums are stored by name. */
    private static boolean same(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) return compare(stored, value) == 0;
        if (stored instanceof Enum && value instanceof String) return ((Enum<?>) stored).name().equals(value);
        return Objects.equals(stored, value);
    }

    /** Nulls first, as Realm sorts them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        return ((Comparable) a).compareTo(b);
    }
}
