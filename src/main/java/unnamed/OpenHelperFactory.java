/*
 * Builds a database open helper from a configuration.
 */
package unnamed;

public interface OpenHelperFactory {
    DatabaseOpenHelper createConfiguration(HelperConfiguration config);
}
