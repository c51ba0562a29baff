package app.dorlelia.generated;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 2130968576;
        public static int app_tool_notification_icon = 2130968577;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131230720;
        public static int app_version = 2131230721;

        private string() {}
    }
}
