package app.schedule;

/** The storage directory moved from oldPath to newPath. */
public final class StorageLocationChanged {
    public final String oldPath;
    public final String newPath;

    public StorageLocationChanged(String oldPath, String newPath) {
        this.oldPath = oldPath;
        this.newPath = newPath;
    }
}
