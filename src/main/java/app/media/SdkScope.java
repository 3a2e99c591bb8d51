/*
 * Four scopes, each paired with a fixed int code from 0 to 3.
 */
package app.media;

public enum SdkScope {
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);

    private final int code;

    SdkScope(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
