package cn.syletia.reader;

/** Resource identifiers. */
public final class R {

    public static final class color {
        public static final int brand_bg = 2130771968;
    }

    public static final class xml {
        public static final int backup_exclusions = 2131099648;
        public static final int network = 2131099649;
    }

    public static final class drawable {
        public static final int brand = 2130837504;
        public static final int launcher_art = 2130837505;
    }

    public static final class string {
        public static final int app_name = 2130968576;
    }

    public static final class style {
        public static final int AppTheme = 2131034112;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }
}
