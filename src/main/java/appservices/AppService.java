package appservices;

import platform.PlatformApp;

/** A service of one app. */
public class AppService {
    public final PlatformApp app;

    public AppService(PlatformApp app) {
        this.app = app;
    }
}
