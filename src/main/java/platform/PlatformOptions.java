package platform;

/** The options that an app was created with. */
public class PlatformOptions {
    public final String apiKey;

    public PlatformOptions(String apiKey) {
        this.apiKey = apiKey;
    }
}
