/*
 * Queues a task to run on the main looper's thread.
 */
package concurrent;

import android.os.Handler;
import android.os.Looper;

public class MainThread {
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
