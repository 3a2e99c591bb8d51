package support;

/** Two values held together, such as an APK and one of its entries. */
public class Holder {
    public final int tag;
    public Object first;
    public Object second;

    public Holder(int tag) {
        this.tag = tag;
    }
}
