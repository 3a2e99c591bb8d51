// Stand-in for a webview_flutter plug-in task (obfuscated F) posted to the main thread: it keeps what it is given.
package io.flutter.plugins.webviewflutter;

public class F_2 implements Runnable {
    public final Object characteristics;
    public final int tag;

    public F_2(Object characteristics, int tag) {
        this.characteristics = characteristics;
        this.tag = tag;
    }

    @Override
    public void run() {
    }
}
