package in.gartatix.play;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "";

    public static final String APPLICATION_ID = "com.example.playerb";

    public static final String VERSION_NAME = "4.0";

    public static final int VERSION_CODE = 4;
    //customer specific settings

    public static final Boolean HIDE_HELP = true;
    /**
     * if building for playeronline
     */
    public static final Boolean ISPLAYERONLINETYPE = true;

    public static final String VIDEXTENSION = "PI2";

    /**
     * Host of the token verification service
     */
    public static final String TOKENVERIFICATIONSERVICE = "token-service.example";

    public static final String GARTATIX_FORM = "http://form.example";

    public static final String USER_AGENT = "MEDIA_PLAYER/7.0 (Android)";

    /**
     * to migrate the older version to newer version
     */
    public static final Boolean IS_MIGRATED = false;

    /**
     * CUSTOMER LINK FILE
     */
    public static final String GARTATIX_LINKS_FILE = "links1.html";

    /**
     * name of the folder to be used in data storage
     */
    public static final String CLIENTVIDEOFOLDER = "CONTENT";

    public static final String HOVENCLIENTID = "CLIENT0001"; //for  customers
    public static final String CUSTOMERCOMPANY = "Example Learning Co";
    public static final String CUSTOMER_WEBSITE = "https://customer.example/";

    public static final Boolean IS_PLAYER_EXO = false;

    public static final Boolean IS_MAY2k2k = false;

}
