package upstream;

import java.io.IOException;

/**
 * An IOException subtype created with neither a message nor a cause.
 */
public class UnexpectedLoaderException extends IOException {
}
