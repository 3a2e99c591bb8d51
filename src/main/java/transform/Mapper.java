/*
 * A single-method transform from one object to another.
 */
package transform;

public interface Mapper {
    Object apply(Object value);
}
