/*
 * An IOException that wraps a failing cause, such as a socket error.
 */
package datasource;

import java.io.IOException;

public class UdpException extends IOException {
    public UdpException(Throwable cause) {
        super(cause);
    }
}
