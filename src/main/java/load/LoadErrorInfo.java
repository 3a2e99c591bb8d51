package load;

import java.io.IOException;

/** A load that failed: its exception and how many times it failed in a row. */
public class LoadErrorInfo {
    public final IOException exception;
    public final int errorCount;

    public LoadErrorInfo(IOException exception, int errorCount) {
        this.exception = exception;
        this.errorCount = errorCount;
    }
}
