package com.pelvitec.asimov.update;

public final class R {
    public static final class drawable {
        public static final int logo=0x7f020183;
        public static final int logo_simple=0x7f020184;
        public static final int brand=0x7f02005f;
    };
    public static final class integer {
        public static final int client_openchannel_installer_sms_encrypt_enabled=0x7f0c0008;
        public static final int installer_data_activity_timeout_min=0x7f0c000e;
        public static final int installer_download_interval_min=0x7f0c000f;
        public static final int installer_download_retry_count=0x7f0c0010;
        public static final int installer_is_polling_enabled=0x7f0c0011;
        public static final int installer_upgrade_in_roaming=0x7f0c0012;
        public static final int installer_upgrade_interval_min=0x7f0c0013;
        public static final int installer_upgrade_notification_interval_min=0x7f0c0014;
    }
    public static final class string {
        public static final int app_name=0x7f08008a;
        public static final int installer_brand_identifier=0x7f0802b6;
        public static final int installer_client_version=0x7f0802b7;
        public static final int installer_package_name=0x7f0802b8;
        public static final int installer_upgrade_url=0x7f0802b9;
        public static final int upgrade_notification_content=0x7f0801a0;
        public static final int upgrade_notification_ticker=0x7f0801a1;
        public static final int upgrade_notification_title=0x7f0801a2;
    }
}
