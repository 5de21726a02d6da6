package sollerix.adventures.lycabettus;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "sollerix.adventures.lycabettus";
    public static final String BUILD_TYPE = "release";
    public static final String ApplicationProvider = "sollerix";
    public static final String ApplicationType = "adventures";
    public static final String ApplicationTag = "lycabettus";
    public static final int ApplicationUniqueId = 16;
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "4.0";
    public static final String LicenseList = "vtm,androidx,firebase";
}
