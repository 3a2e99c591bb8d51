package platform;

import config.Settings;

/** The platform's registry, made from a tag or from settings. */
public class PlatformRegistry {
    public final int tag;
    public final Settings settings;

    /**
     * A registry made from a tag has null settings; one made from settings has tag 0.
     */
    public PlatformRegistry(int tag) {
        this.tag = tag;
        this.settings = null;
    }

    public PlatformRegistry(Settings settings) {
        this.tag = 0;
        this.settings = settings;
    }
}
