package app.storage;

/**
 * A storage location offered in settings: the text shown and the directory it stands for.
 */
public final class StorageOption {
    public String label;
    public String path;
}
