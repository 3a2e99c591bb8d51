package profile;

/** Told how a profile installation went. */
public interface ResultCallback {
    void onDiagnostic();

    void onResult(int code, Object data);
}
