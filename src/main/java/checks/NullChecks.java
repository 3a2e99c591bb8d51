/*
 * Null guards that return quietly on non-null values. A null parameter throws NullPointerException
 * naming it, and a null expression throws IllegalStateException naming it.
 */
package checks;

public class NullChecks {
    public static void checkParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }

    public static void checkExpression(Object value, String expression) {
        if (value == null) {
            throw new IllegalStateException(expression + " must not be null");
        }
    }
}
