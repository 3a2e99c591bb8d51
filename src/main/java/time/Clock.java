/*
 * Reports the current time in milliseconds through currentTimeMillis.
 */
package time;

public interface Clock {
    long currentTimeMillis();
}
