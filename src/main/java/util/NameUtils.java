package util;

/**
 * File names of the pages the web widgets write: the prefix built by the caller, then the media id
 * and the suffix, for example "12_3_" + "45" + ".html".
 */
public final class NameUtils {
    public static String buildFileName(StringBuilder prefix, String mediaId, String suffix) {
        return prefix.append(mediaId).append(suffix).toString();
    }
}
