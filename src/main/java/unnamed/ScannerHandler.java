/*
 * The scanner plugin's handler of the Flutter side's calls; it holds the scanner of the session.
 */
package unnamed;

public final class ScannerHandler {
    public ScannerController scanner;
}
