package com.hp.ttauthlib;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int wifi_security_type_eap=0x7f040003;
        public static final int wifi_security_type_none=0x7f040000;
        public static final int wifi_security_type_psk=0x7f040002;
        public static final int wifi_security_type_wep=0x7f040001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f05000c;
        public static final int wifi_security_eap=0x7f05000b;
        public static final int wifi_security_psk_generic=0x7f05000a;
        public static final int wifi_security_short_eap=0x7f050005;
        public static final int wifi_security_short_psk_generic=0x7f050004;
        public static final int wifi_security_short_wep=0x7f050000;
        public static final int wifi_security_short_wpa=0x7f050001;
        public static final int wifi_security_short_wpa2=0x7f050002;
        public static final int wifi_security_short_wpa_wpa2=0x7f050003;
        public static final int wifi_security_wep=0x7f050006;
        public static final int wifi_security_wpa=0x7f050007;
        public static final int wifi_security_wpa2=0x7f050008;
        public static final int wifi_security_wpa_wpa2=0x7f050009;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
