// Stand-in for a webview_flutter plug-in task (obfuscated F) posted to the main thread: it does nothing here.
package io.flutter.plugins.webviewflutter;

public class F_2 implements Runnable {
    public F_2(Object characteristics, int tag) {
    }

    @Override
    public void run() {
    }
}
