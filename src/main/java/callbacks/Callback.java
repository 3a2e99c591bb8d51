/*
 * A callback with a start notification and a stop notification, neither taking arguments.
 */
package callbacks;

public interface Callback {
    void start();

    void stop();
}
