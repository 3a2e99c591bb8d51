package linker;

import android.util.Log;

import java.util.Locale;

/** Loads native libraries, logging what it does. */
public class Linker {
    public void log(String format, Object... args) {
        Log.d("ReLinker", String.format(Locale.US, format, args));
    }
}
