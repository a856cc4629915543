package fi.selbenix.common;

public final class R
{
    private R()
    {
    }

    public static final class color
    {
        private color()
        {
        }

        public static final int richieCommonCustomTabSecondaryToolbarColor = 0x7f0602ff;
        public static final int richieCommonCustomTabToolbarColor = 0x7f060300;
    }

    public static final class layout
    {
        private layout()
        {
        }

        public static final int richie_tab_fragment = 0x7f0d009e;
    }

    public static final class id
    {
        private id()
        {
        }

        public static final int tab_fragment_container = 0x7f0a0227;

    }

    public static final class string
    {
        private string()
        {
        }

        public static final int richie_http_event_device_type = 0x7f12010c;
        public static final int richiecommon_device_type = 0x7f12010d;
        public static final int ui_richie_no_internet_connection = 0x7f120122;
    }
}
