/*
 * Carries a key string and a value string, both public and mutable.
 */
package app.schedule;

public final class StorageLocationChanged {
    public String key;
    public String value;

    public StorageLocationChanged(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
