// Stands in for Realm (its native library does not load on the JVM): an in-memory store of
// objects that lasts as long as the process.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Changes apply at once, so a transaction only marks where the callers group them. */
public class Realm {
    /** Every stored object of every class, in creation order. */
    static final List<RealmObject> objects = new ArrayList<>();
    private static final Realm defaultInstance = new Realm();

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return defaultInstance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /** The store lives in memory, so there is nothing to release. */
    public void close() {
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            objects.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
    }
}
