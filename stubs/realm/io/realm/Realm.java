/*
 * Stand-in for Realm Java (io.realm:realm-android-library). The real library needs its Android-only
 * native core and its own annotation processor, neither of which runs on this JVM host. This small
 * in-memory replacement keeps one store per configuration (file path) shared by every instance in
 * the process, hands out the stored ("managed") objects, and offers only the members the app calls.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

public class Realm implements Closeable {

    private static final Map<String, Store> STORES = new HashMap<>();
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    private boolean closed;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    /** Write transactions run through this callback. */
    public interface Transaction {
        void execute(Realm realm);

        /** Called once an asynchronous transaction has been committed. */
        interface OnSuccess {
            void onSuccess();
        }
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    static synchronized File filesDir() {
        if (filesDir == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Each call makes a new instance over the shared store rather than returning one cached per
     * thread as Realm Java does, and no instance is tied to its thread, whereas Realm Java throws
     * when one is used from another thread.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call `Realm.init(Context)` and set a default configuration first");
        Store store = STORES.get(defaultConfiguration.getPath());
        if (store == null) STORES.put(defaultConfiguration.getPath(), store = new Store());
        return new Realm(store);
    }

    @Override
    public void close() {
        if (inTransaction) cancelTransaction();
        closed = true;
    }

    /** Every instance reads the one shared store, so there is nothing to bring up to date. */
    public void refresh() {
        checkOpen();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction");
        store.lock.lock();
        // Only the outermost hold of the lock takes a snapshot, so a second instance beginning on
        // the same thread nests without blocking, and its cancel undoes nothing until the outer
        // transaction ends; Realm Java would hand both calls one cached instance, which refuses
        // the second begin.
        if (store.lock.getHoldCount() == 1) store.takeSnapshot();
        inTransaction = true;
    }

    public void commitTransaction() {
        endTransaction(false);
    }

    /** Undoes every change made since beginTransaction. */
    public void cancelTransaction() {
        endTransaction(true);
    }

    private void endTransaction(boolean rollback) {
        if (!inTransaction) throw new IllegalStateException("Not in a write transaction");
        inTransaction = false;
        if (store.lock.getHoldCount() == 1) store.endSnapshot(rollback);
        store.lock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
    }

    /** Runs the transaction at once on a Realm of its own; it is done when this returns. */
    public void executeTransactionAsync(Transaction transaction) {
        checkOpen();
        try (Realm realm = new Realm(store)) {
            realm.executeTransaction(transaction);
        }
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction);
        // onSuccess runs on this thread before the call returns, whereas Realm Java runs the
        // transaction on a background thread and posts onSuccess to the caller's Looper.
        onSuccess.onSuccess();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Stores a copy of the object (and of the objects it links) and returns the stored copy. */
    public <E extends RealmObject> E copyToRealm(E object) {
        return copyIn(object, false);
    }

    /** Like copyToRealm, but a stored object with the same primary key is updated instead. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return copyIn(object, true);
    }

    /** A deep copy that is not stored: changing it changes nothing in the Realm. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        synchronized (store) {
            // A null or unmanaged object is copied too (null gives null), whereas Realm Java
            // throws IllegalArgumentException for anything but a valid managed object.
            return (E) copy(object, new IdentityHashMap<>(), null, false);
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyFromRealm(object));
        return copies;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copyIn(E object, boolean update) {
        checkOpen();
        if (!inTransaction) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction");
        synchronized (store) {
            return (E) copy(object, new IdentityHashMap<>(), store, update);
        }
    }

    /** Copies into target store (managed, stored) or, with a null store, into a detached object. */
    private static Object copy(Object value, Map<Object, Object> done, Store target, boolean update) {
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) list.add(copy(element, done, target, update));
            return list;
        }
        if (!(value instanceof RealmObject)) return value;
        RealmObject source = (RealmObject) value;
        if (target != null && source.store == target) return source;
        if (done.containsKey(source)) return done.get(source);
        RealmObject result = null;
        Field key = primaryKey(source.getClass());
        if (target != null && key != null) {
            result = target.find(source.getClass(), key, read(key, source));
            if (result != null && !update)
                throw new IllegalArgumentException("Primary key value already exists: " + read(key, source));
        }
        boolean added = result == null;
        if (added) result = newInstance(source.getClass());
        done.put(source, result);
        for (Field field : fields(source.getClass())) write(field, result, copy(read(field, source), done, target, update));
        if (target != null && added) target.add(result);
        return result;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
    }

    // ---- reflection over entity fields (Java fields or Kotlin backing fields) ----

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> clazz) {
        try {
            return (RealmObject) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " needs a public constructor without arguments", e);
        }
    }

    /** The stored objects of one configuration, per class, with the write lock and undo data. */
    static final class Store {
        final ReentrantLock lock = new ReentrantLock();
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        private Map<Class<?>, List<RealmObject>> savedTables;
        private Map<RealmObject, Object[]> savedValues;

        synchronized List<RealmObject> all(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>(table);
        }

        synchronized void add(RealmObject object) {
            tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
            object.store = this;
        }

        synchronized RealmObject find(Class<?> clazz, Field field, Object value) {
            for (RealmObject o : all(clazz)) if (java.util.Objects.equals(read(field, o), value)) return o;
            return null;
        }

        /** Removes the object and every link to it from the lists of the other stored objects. */
        synchronized void delete(RealmObject object) {
            List<RealmObject> table = tables.get(object.getClass());
            if (table == null || !table.removeIf(o -> o == object)) return;
            object.store = null;
            for (List<RealmObject> other : tables.values())
                for (RealmObject o : other)
                    for (Field f : fields(o.getClass()))
                        if (read(f, o) instanceof RealmList) ((RealmList<?>) read(f, o)).removeIf(e -> e == object);
        }

        synchronized void takeSnapshot() {
            savedTables = new HashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
                savedTables.put(e.getKey(), new ArrayList<>(e.getValue()));
                for (RealmObject o : e.getValue()) {
                    List<Field> fs = fields(o.getClass());
                    Object[] values = new Object[fs.size() * 2];
                    for (int i = 0; i < fs.size(); i++) {
                        values[2 * i] = read(fs.get(i), o);
                        if (values[2 * i] instanceof RealmList) values[2 * i + 1] = new ArrayList<>((RealmList<?>) values[2 * i]);
                    }
                    savedValues.put(o, values);
                }
            }
        }

        @SuppressWarnings("unchecked")
        synchronized void endSnapshot(boolean rollback) {
            if (rollback) {
                // Objects added in the cancelled transaction are only detached and stay readable,
                // whereas Realm Java invalidates them so that reading one throws.
                for (List<RealmObject> table : tables.values()) for (RealmObject o : table) o.store = null;
                tables.clear();
                tables.putAll(savedTables);
                for (Map.Entry<RealmObject, Object[]> e : savedValues.entrySet()) {
                    RealmObject o = e.getKey();
                    List<Field> fs = fields(o.getClass());
                    Object[] values = e.getValue();
                    for (int i = 0; i < fs.size(); i++) {
                        write(fs.get(i), o, values[2 * i]);
                        if (values[2 * i + 1] != null) {
                            RealmList<Object> list = (RealmList<Object>) values[2 * i];
                            list.clear();
                            list.addAll((List<Object>) values[2 * i + 1]);
                        }
                    }
                    o.store = this;
                }
            }
            savedTables = null;
            savedValues = null;
        }
    }
}
