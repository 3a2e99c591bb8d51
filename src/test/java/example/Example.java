/*
 * Sends a text share through TaggedAdapter's share channel and copies a file through MediaSupport
 * under Robolectric, printing each step. The reply prints whichever of its three callbacks fires.
 * The shadow application records the chooser activity that the share starts, and the test reads it
 * back to print the share intent inside it as a Uri string. A file is then written to filesDir and
 * its Uri is passed to getPathFromUri, and the path of the copy it makes is printed.
 */
package example;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import app.core.TaggedAdapter;
import app.media.MediaSupport;
import handlers.SharedHandler;
import plugin.Call;
import share.ResultTracker;
import support.PendingResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Shares a text through the share channel, then copies a picked file; run with mvn -q test -Dtest=Example. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PendingResult reply = new PendingResult() {
            public void success(Object result) {
                System.out.println("Share answered: " + result);
            }

            public void notImplemented() {
                System.out.println("Share answered: not implemented");
            }

            public void error(Throwable error, String code, String message) {
                System.out.println("Share answered: " + code + ": " + message);
            }
        };
        // A fresh ResultTracker means no other share is pending, so this call opens a chooser
        // instead of answering with the unavailable code.
        new TaggedAdapter(new SharedHandler(app), new ResultTracker())
                .onMethodCall(new Call("share", Map.of("text", "Hello from Program", "subject", "Greetings")), reply);
        Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
        // The chooser carries the actual share intent under EXTRA_INTENT, and that intent holds
        // the text and subject.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("Android was asked to start " + chooser.getAction() + " over " + shared.toUri(0));

        File picked = new File(app.getFilesDir(), "picked.txt");
        Files.writeString(picked.toPath(), "a picked file");
        // getPathFromUri copies the file into the cache and returns the copy's path.
        System.out.println("Copied " + picked + " to " + MediaSupport.getPathFromUri(app, Uri.fromFile(picked)));
    }
}
