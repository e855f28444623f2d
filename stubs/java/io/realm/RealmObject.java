// Stands in for Realm (its native library does not load on the JVM): an object kept in the store.
package io.realm;

public abstract class RealmObject {

    public void deleteFromRealm() {
        Realm.objects.remove(this);
    }
}
