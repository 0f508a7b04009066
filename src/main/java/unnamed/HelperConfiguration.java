/*
 * What a database open helper is built from: the database name and its callback.
 */
package unnamed;

public final class HelperConfiguration {
    public final String name;
    public final OpenHelperCallback callback;

    public HelperConfiguration(String name, OpenHelperCallback callback) {
        this.name = name;
        this.callback = callback;
    }
}
