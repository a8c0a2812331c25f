/* Stand-in for Realm's Case enum, kept in memory for running under Robolectric. */
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
