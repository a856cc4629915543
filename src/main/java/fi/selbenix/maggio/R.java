package fi.selbenix.maggio;

/** Resource identifiers used by the maggio reader. */
public final class R
{
    private R() {}

    /** Equivalent to R.bool */
    public static final class bool
    {
        private bool() {}

        public static final int fullWidthTocView = 2131034119;
    }

    /** Equivalent to R.color */
    public static final class color
    {
        private color() {}

        public static final int m_window_reader_bg_color = 2131100189;
        public static final int maggioTocDefaultBackgroundColor = 2131100190;

        public static final int maggio_default_spread_selection_color = 2131100191;
    }

    /** Equivalent to R.dimen */
    public static final class dimen
    {
        private dimen() {}

        public static final int maggio_reader_navigation_bar_thickness = 2131165777;

        public static final int maggio_selected_spread_frame_width = 2131165778;
    }

    /** Equivalent to R.drawable */
    public static final class drawable
    {
        private drawable() {}

        public static final int ic_bookmark_border_white_24dp = 2131230973;
        public static final int ic_bookmark_border_white_36dp = 2131230974;
        public static final int ic_menu_white_24dp = 2131230988;
        public static final int ic_share_white_24dp = 2131230994;
        public static final int ic_share_white_36dp = 2131230995;
        public static final int maggio_toc_item_background = 2131231012;
        public static final int maggio_toc_item_text = 2131231013;
        public static final int spread_buttons_background = 2131231088;
    }

    /** Equivalent to R.id */
    public static final class id
    {
        private id() {}

        public static final int bookmarkButton = 2131361896;
        public static final int maggioReaderIssueContentLayout = 2131362120;
        public static final int maggioReaderIssueReadingActivityDrawerLayout = 2131362121;
        public static final int maggioReaderIssueTocListView = 2131362122;
        public static final int maggioReaderSpreadsPager = 2131362123;
        public static final int maggioTocEntryAuthorLabel = 2131362124;
        public static final int maggioTocEntryDescriptionLabel = 2131362125;
        public static final int maggioTocEntryKickerLabel = 2131362126;
        public static final int maggioTocEntryPageNumberLabel = 2131362127;
        public static final int maggioTocEntryTitleLabel = 2131362128;
        public static final int shareButton = 2131362297;
        public static final int show_thumbnail_grid_button = 2131362304;
        public static final int thumbnail_grid_toc_button = 2131362376;
        public static final int thumbnail_grid_toolbar_title = 2131362377;
        public static final int thumbnail_grid_view = 2131362378;
    }

    /** Equivalent to R.layout */
    public static final class layout
    {
        private layout() {}

        public static final int activity_issue_reading = 2131558428;
        public static final int fragment_pages = 2131558460;
        public static final int maggio_toc_entry = 2131558478;
        public static final int spread_buttons = 2131558563;
        public static final int thumbnail_grid_fragment = 2131558565;
    }

    /** Equivalent to R.string */
    public static final class string
    {
        private string() {}

        public static final int fragment_pages_grid_toc = 2131886215;
        public static final int ui_bookmark_description_template = 2131886366;
        public static final int ui_error_adding_bookmark = 2131886367;
        public static final int ui_error_removing_bookmark = 2131886369;
    }

    /** Equivalent to R.style */
    public static final class style
    {
        private style() {}

        public static final int Theme_Maggio_Reader = 2131952245;
    }
}
