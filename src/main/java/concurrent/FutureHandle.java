package concurrent;

/** A handle on the camera's pending work. */
public class FutureHandle {
}
