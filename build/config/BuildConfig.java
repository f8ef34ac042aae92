package cz.jalmevel.sort_hub;

/** Settings of this build, filled in from the Maven properties sorthub.* (see README). */
public final class BuildConfig {
    public static final String BASE_URL = "${sorthub.baseUrl}";
    public static final String UPDATE_MANIFEST_URL = "${sorthub.updateManifestUrl}";
    public static final String YARD = "${sorthub.yard}";
}
