package net.pribeto.android;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class drawable {
        public static int pribeto_logo = 2131165263;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int default_pribeto_url = 2131558436;
        private string() {}
    }

    public static final class color {
        public static int pribeto_primary = 2131034146;
        public static int pribeto_primary_dark = 2131034147;
        public static int pribeto_accent = 2131034145;
        private color() {}
    }
}
