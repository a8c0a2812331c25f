/* Stand-in for Realm's RealmList, kept in memory for running under Robolectric: a plain list. */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
