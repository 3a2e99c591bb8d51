/*
 * An IOException subtype created with neither a message nor a cause.
 */
package common;

import java.io.IOException;

public class ParserException extends IOException {
}
