/*
 * Receives preference writes inside an update: one boolean under a key.
 */
package unnamed;

public interface PreferenceUpdater {
    void update(PrefKey key, boolean value);
}
