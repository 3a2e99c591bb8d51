package upstream;

/** The locations (type 1) and tracks (type 2) that a load can fall back to. */
public class FallbackOptions {
    private final int locations;
    private final int excludedLocations;
    private final int tracks;
    private final int excludedTracks;

    public FallbackOptions(int locations, int excludedLocations, int tracks, int excludedTracks) {
        this.locations = locations;
        this.excludedLocations = excludedLocations;
        this.tracks = tracks;
        this.excludedTracks = excludedTracks;
    }

    /** Whether another one than the failing one is left. */
    public boolean isFallbackAvailable(int type) {
        return type == 1 ? locations - excludedLocations > 1 : tracks - excludedTracks > 1;
    }
}
