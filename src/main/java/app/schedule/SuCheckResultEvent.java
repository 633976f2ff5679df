/*
 * Holds one mutable string value, stored as given at construction.
 */
package app.schedule;

public final class SuCheckResultEvent {
    public String value;

    public SuCheckResultEvent(String value) {
        this.value = value;
    }
}
