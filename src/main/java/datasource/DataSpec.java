package datasource;

/** What a data source opens: here the local UDP port, 0 for any. */
public class DataSpec {
    public final int port;

    public DataSpec(int port) {
        this.port = port;
    }
}
