/*
 * Carries a display resize code and a string tag, both public and mutable.
 */
package app.schedule;

public final class DisplayResizeEvent {
    public int code;
    public String tag;

    public DisplayResizeEvent(int code, String str) {
        this.code = code;
        this.tag = str;
    }
}
