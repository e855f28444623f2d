// Stands in for Realm (its native library does not load on the JVM): the live results of a query.
package io.realm;

import java.util.AbstractList;

/** Each call runs the query again, so a deleted object leaves at once and a new one joins. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return query.matches().get(index);
    }

    @Override
    public int size() {
        return query.matches().size();
    }
}
