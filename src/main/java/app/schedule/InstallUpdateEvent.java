/*
 * Holds one mutable string value, stored as passed to the constructor.
 */
package app.schedule;

public final class InstallUpdateEvent {
    public String value;

    public InstallUpdateEvent(String value) {
        this.value = value;
    }
}
