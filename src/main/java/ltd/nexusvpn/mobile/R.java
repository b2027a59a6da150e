package ltd.nexusvpn.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050035;
    }

    public static final class style {
        private style() {}
        // 启动屏 Activity 主题
        public static int LaunchTheme = 0x7f0e00a2;
        // 普通 Activity 主题
        public static int NormalTheme = 0x7f0e00a3;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        // 圆形图标
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class drawable {
        private drawable() {}
        public static int launch_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f07005e;
        // 通知图标
        public static int ic_vpn_notification = 0x7f07005f;
    }
}
