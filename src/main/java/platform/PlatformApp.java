package platform;

/** A running app, as the component runtime hands it out; app.AppInstance is the implementation. */
public interface PlatformApp {
}
