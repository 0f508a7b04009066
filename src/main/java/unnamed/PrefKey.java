/*
 * The key of one preference, by name, that a PreferenceUpdater writes under.
 */
package unnamed;

public final class PrefKey {
    public final String name;

    public PrefKey(String name) {
        this.name = name;
    }
}
