/*
 * Holds one mutable string value, set once by the constructor.
 */
package app.schedule;

public final class RootCaCheckResultEvent {
    public String value;

    public RootCaCheckResultEvent(String value) {
        this.value = value;
    }
}
