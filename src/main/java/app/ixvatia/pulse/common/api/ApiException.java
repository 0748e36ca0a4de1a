/*
 * Carries a failed API call's HTTP status, error code, message, field detail and retry delay, and
 * classifies the status for callers deciding whether to retry, re-authenticate or drop a payload.
 */
package app.ixvatia.pulse.common.api;

/** A non-2xx API response, decoded from the error envelope where possible. */
public final class ApiException extends Exception {

    /** HTTP status code. */
    public final int status;
    /** Machine-readable error code from the response envelope, or {@code http_<status>}. */
    public final String code;
    /** Per-field detail, possibly {@code null}. */
    public final String detail;
    /** Seconds to wait before the next attempt, from {@code Retry-After} (0 = not specified). */
    public final long retryAfterSeconds;

    public ApiException(int status, String code, String message, String detail,
                        long retryAfterSeconds) {
        super(message);
        this.status = status;
        this.code = code;
        this.detail = detail;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    /** 401: the token was rejected. */
    public boolean isAuthFailure() {
        return status == 401;
    }

    /** 422/400: the payload was rejected as invalid. */
    public boolean isPermanentPayloadError() {
        return status == 422 || status == 400;
    }

    /** 429: see {@link #retryAfterSeconds}. */
    public boolean isRateLimited() {
        return status == 429;
    }

    /** 5xx: server-side failure. */
    public boolean isServerError() {
        // Every status of 500 or above counts; a 429 is rate-limited rather than a server error,
        // and other 4xx codes match none of these checks.
        return status >= 500;
    }

    @Override
    public String toString() {
        // A 404 with a non-JSON body prints as "HTTP 404 http_404: HTTP 404"; the detail is
        // appended in parentheses only when present.
        return "HTTP " + status + " " + code + ": " + getMessage()
                + (detail == null ? "" : " (" + detail + ")");
    }
}
