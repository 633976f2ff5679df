package app.diagnostics;

import org.joda.time.LocalDateTime;

/**
 * One fault: its code and reason, until when it holds (null: until the fault list is next
 * refreshed), the media it concerns (0 for none) and the key it is listed under in the Blacklist
 * (a uri, a resource or the source of the fault; the code until a caller sets another).
 */
public final class ErrorStatus {
    public int code;
    public String reason;
    public LocalDateTime expiry;
    public int mediaId;
    public String key;

    public ErrorStatus(int code, String reason) {
        this(code, reason, null, 0);
    }

    public ErrorStatus(int code, String reason, LocalDateTime expiry, int mediaId) {
        this.code = code;
        this.reason = reason;
        this.expiry = expiry;
        this.mediaId = mediaId;
        this.key = String.valueOf(code);
    }
}
