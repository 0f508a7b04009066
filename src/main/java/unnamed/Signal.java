/*
 * A named signal sent for a request, equal by name.
 */
package unnamed;

public final class Signal {
    public final String name;

    public Signal(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Signal && ((Signal) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Signal(name=" + name + ")";
    }
}
