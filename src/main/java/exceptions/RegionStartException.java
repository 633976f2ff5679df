package exceptions;

/** A region failed to start its media; unchecked, as the region's start methods declare nothing. */
public class RegionStartException extends RuntimeException {
    public RegionStartException(String message) {
        super(message);
    }
}
