/*
 * Holds one mutable string value, stored as given at construction.
 */
package app.schedule;

public final class ExternalScreenShotEvent {
    public String value;

    public ExternalScreenShotEvent(String value) {
        this.value = value;
    }
}
