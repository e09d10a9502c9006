package ralnerex;

/** Build-time service configuration. */
public final class BuildConfig {
    public static final String MICROSOFT_AUTH_TITLE = "";
    public static final String UPDATE_MANIFEST_URL = "";
    private BuildConfig() {}
}
