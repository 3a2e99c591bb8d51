package datasource;

import java.io.IOException;

/** A data source failed, for a reason. */
public class DataSourceException extends IOException {
    /**
     * The reason code given at construction; it never changes afterwards.
     */
    public final int reason;

    public DataSourceException(int reason) {
        this.reason = reason;
    }
}
