/*
 * An IOException subtype created with neither a message nor a cause.
 */
package datasource;

import java.io.IOException;

public class CleartextBlockedException extends IOException {
}
