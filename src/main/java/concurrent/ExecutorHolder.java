package concurrent;

/** Holds the camera's executors. */
public class ExecutorHolder {
}
