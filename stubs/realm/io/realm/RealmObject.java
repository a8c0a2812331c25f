/*
 * Stand-in for Realm's RealmObject, kept in memory for running under Robolectric.
 * It has no fields, so Gson serializes subclasses exactly as their own fields.
 */
package io.realm;

public class RealmObject {
}
