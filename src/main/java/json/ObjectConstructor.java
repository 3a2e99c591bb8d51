/*
 * A single-method factory whose construct call returns an object.
 */
package json;

public interface ObjectConstructor {
    Object construct();
}
