package datasource;

/** An HTTP answer with a code that is no success. */
public class InvalidResponseCodeException extends DataSourceException {
    public final int responseCode;

    public InvalidResponseCodeException(int responseCode) {
        super(2004);
        this.responseCode = responseCode;
    }
}
