package support

import android.content.Intent
import android.os.Bundle

/** Builds the VIEW intent that opens a link in a custom tab. */
class TabIntentBuilder(val tag: Int) {
    /** A custom tab: its [intent] and start options. */
    class CustomTab(val intent: Intent, val startAnimationBundle: Bundle?)

    fun build(): CustomTab {
        val extras = Bundle()
        /**
         * The SESSION key must be present, even with a null binder, for the VIEW intent to open as
         * a custom tab.
         */
        extras.putBinder("android.support.customtabs.extra.SESSION", null)
        return CustomTab(Intent(Intent.ACTION_VIEW).putExtras(extras), null)
    }
}
