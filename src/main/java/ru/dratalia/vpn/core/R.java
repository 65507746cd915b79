package ru.dratalia.vpn.core;

public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static int always_on_notification_text = 2131296256;
        public static int vpn_notification_active = 2131296344;
        public static int vpn_notification_connecting = 2131296345;
        public static int vpn_notification_disconnect = 2131296346;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_qs_proon = 2130968586;
    }
}
