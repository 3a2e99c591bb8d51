package fallback;

/** Fall back to the given type, excluding the failing one for durationMs. */
public class FallbackSelection {
    public final int type;
    public final long durationMs;

    public FallbackSelection(int type, long durationMs) {
        this.type = type;
        this.durationMs = durationMs;
    }
}
