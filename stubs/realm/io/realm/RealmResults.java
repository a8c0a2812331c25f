/*
 * Stand-in for Realm's RealmResults, kept in memory for running under Robolectric. It holds the
 * stored objects themselves and runs its query again whenever the store has changed since.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private List<E> filas;
    private long version = -1;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    private List<E> filas() {
        long actual = query.realm.version();
        if (filas == null || version != actual) {
            filas = query.ejecutar();
            version = actual;
        }
        return filas;
    }

    @Override
    public E get(int index) {
        return filas().get(index);
    }

    @Override
    public int size() {
        return filas().size();
    }

    public boolean deleteAllFromRealm() {
        query.realm.borrar(query.clase, filas());
        return true;
    }
}
