package services;

/** The app's default service, chosen by its tag. */
public class DefaultService {
    public final int tag;

    public DefaultService(int tag) {
        this.tag = tag;
    }
}
