package org.belremex.notepad_shared;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int contents_item_blank = 0x7f020009;
        public static final int coordinatorLayoutStyle = 0x7f02000a;
        public static final int fillViewport = 0x7f020013;
        public static final int font = 0x7f020017;
        public static final int fontProviderAuthority = 0x7f020018;
        public static final int fontProviderCerts = 0x7f020019;
        public static final int fontProviderFetchStrategy = 0x7f02001a;
        public static final int fontProviderFetchTimeout = 0x7f02001b;
        public static final int fontProviderPackage = 0x7f02001c;
        public static final int fontProviderQuery = 0x7f02001d;
        public static final int fontStyle = 0x7f02001e;
        public static final int fontWeight = 0x7f02001f;
        public static final int heightOverflow = 0x7f020020;
        public static final int keylines = 0x7f020023;
        public static final int layout_anchor = 0x7f020024;
        public static final int layout_anchorGravity = 0x7f020025;
        public static final int layout_behavior = 0x7f020026;
        public static final int layout_dodgeInsetEdges = 0x7f020027;
        public static final int layout_insetEdge = 0x7f020028;
        public static final int layout_keyline = 0x7f020029;
        public static final int statusBarBackground = 0x7f020037;
    }
    public static final class bool {
        private bool() {}

        public static final int abc_action_bar_embed_tabs = 0x7f030000;
    }
    public static final class color {
        private color() {}

        public static final int backup_contents_bg_even_dark = 0x7f040000;
        public static final int backup_contents_bg_even_gray = 0x7f040001;
        public static final int backup_contents_bg_even_light = 0x7f040002;
        public static final int backup_contents_bg_odd_dark = 0x7f040003;
        public static final int backup_contents_bg_odd_gray = 0x7f040004;
        public static final int backup_contents_bg_odd_light = 0x7f040005;
        public static final int backup_contents_item_dark = 0x7f040006;
        public static final int backup_contents_item_gray = 0x7f040007;
        public static final int backup_contents_item_light = 0x7f040008;
        public static final int contents_bg_dark = 0x7f040009;
        public static final int contents_bg_gray = 0x7f04000a;
        public static final int contents_bg_light = 0x7f04000b;
        public static final int contents_item_blank_dark = 0x7f04000c;
        public static final int contents_item_blank_gray = 0x7f04000d;
        public static final int contents_item_blank_light = 0x7f04000e;
        public static final int contents_item_dark = 0x7f04000f;
        public static final int contents_item_gray = 0x7f040010;
        public static final int contents_item_light = 0x7f040011;
        public static final int dialog_fg_dark = 0x7f040012;
        public static final int dialog_fg_gray = 0x7f040013;
        public static final int dialog_fg_light = 0x7f040014;
        public static final int input_fg_dark = 0x7f040015;
        public static final int input_fg_gray = 0x7f040016;
        public static final int input_fg_light = 0x7f040017;
        public static final int notification_action_color_filter = 0x7f040018;
        public static final int notification_icon_bg_color = 0x7f040019;
        public static final int notification_material_background_media_default_color = 0x7f04001a;
        public static final int page_bg_dark = 0x7f04001b;
        public static final int page_bg_gray = 0x7f04001c;
        public static final int page_bg_light = 0x7f04001d;
        public static final int page_fg_dark = 0x7f04001e;
        public static final int page_fg_gray = 0x7f04001f;
        public static final int page_fg_light = 0x7f040020;
        public static final int page_hint_fg_dark = 0x7f040021;
        public static final int page_hint_fg_gray = 0x7f040022;
        public static final int page_hint_fg_light = 0x7f040023;
        public static final int password_hint_fg_dark = 0x7f040024;
        public static final int password_hint_fg_gray = 0x7f040025;
        public static final int password_hint_fg_light = 0x7f040026;
        public static final int primary_text_default_material_dark = 0x7f040027;
        public static final int ripple_material_light = 0x7f040028;
        public static final int secondary_text_default_material_dark = 0x7f040029;
        public static final int secondary_text_default_material_light = 0x7f04002a;
    }
    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 0x7f050000;
        public static final int compat_button_inset_vertical_material = 0x7f050001;
        public static final int compat_button_padding_horizontal_material = 0x7f050002;
        public static final int compat_button_padding_vertical_material = 0x7f050003;
        public static final int compat_control_corner_material = 0x7f050004;
        public static final int notification_action_icon_size = 0x7f050005;
        public static final int notification_action_text_size = 0x7f050006;
        public static final int notification_big_circle_margin = 0x7f050007;
        public static final int notification_content_margin_start = 0x7f050008;
        public static final int notification_large_icon_height = 0x7f050009;
        public static final int notification_large_icon_width = 0x7f05000a;
        public static final int notification_main_column_padding_top = 0x7f05000b;
        public static final int notification_media_narrow_margin = 0x7f05000c;
        public static final int notification_right_icon_size = 0x7f05000d;
        public static final int notification_right_side_padding_top = 0x7f05000e;
        public static final int notification_small_icon_background_padding = 0x7f05000f;
        public static final int notification_small_icon_size_as_large = 0x7f050010;
        public static final int notification_subtext_size = 0x7f050011;
        public static final int notification_top_pad = 0x7f050012;
        public static final int notification_top_pad_large_text = 0x7f050013;
    }
    public static final class drawable {
        private drawable() {}

        public static final int black_button = 0x7f060000;
        public static final int black_button_pressed = 0x7f060001;
        public static final int blue_button = 0x7f060002;
        public static final int blue_button_pressed = 0x7f060003;
        public static final int btn_black = 0x7f060004;
        public static final int btn_blue = 0x7f060005;
        public static final int btn_red = 0x7f060006;
        public static final int btn_undo = 0x7f060007;
        public static final int close_dark = 0x7f060008;
        public static final int close_gray = 0x7f060009;
        public static final int close_light = 0x7f06000a;
        public static final int contents = 0x7f06000b;
        public static final int contents_item_dark = 0x7f06000c;
        public static final int contents_item_gray = 0x7f06000d;
        public static final int contents_item_light = 0x7f06000e;
        public static final int dialog_background_dark = 0x7f06000f;
        public static final int dialog_background_gray = 0x7f060010;
        public static final int dialog_background_light = 0x7f060011;
        public static final int document_dark = 0x7f060012;
        public static final int document_gray = 0x7f060013;
        public static final int document_light = 0x7f060014;
        public static final int font_large = 0x7f060015;
        public static final int font_medium = 0x7f060016;
        public static final int font_small = 0x7f060017;
        public static final int gears_white = 0x7f060018;
        public static final int i_swipe_dark = 0x7f060019;
        public static final int i_swipe_gray = 0x7f06001a;
        public static final int i_swipe_left_dark = 0x7f06001b;
        public static final int i_swipe_left_gray = 0x7f06001c;
        public static final int i_swipe_left_light = 0x7f06001d;
        public static final int i_swipe_light = 0x7f06001e;
        public static final int i_swipe_right_dark = 0x7f06001f;
        public static final int i_swipe_right_gray = 0x7f060020;
        public static final int i_swipe_right_light = 0x7f060021;
        public static final int ic_launcher_simplenotepad = 0x7f060022;
        public static final int ic_menu_compose = 0x7f060023;
        public static final int ic_menu_star = 0x7f060024;
        public static final int ic_menu_start_conversation = 0x7f060025;
        public static final int input_active_dark = 0x7f060026;
        public static final int input_active_gray = 0x7f060027;
        public static final int input_active_light = 0x7f060028;
        public static final int input_bg_dark = 0x7f060029;
        public static final int input_bg_gray = 0x7f06002a;
        public static final int input_bg_light = 0x7f06002b;
        public static final int input_dark = 0x7f06002c;
        public static final int input_gray = 0x7f06002d;
        public static final int input_light = 0x7f06002e;
        public static final int light_bulb_dark = 0x7f06002f;
        public static final int light_bulb_gray = 0x7f060030;
        public static final int light_bulb_light = 0x7f060031;
        public static final int menu = 0x7f060032;
        public static final int notification_action_background = 0x7f060033;
        public static final int notification_bg = 0x7f060034;
        public static final int notification_bg_low = 0x7f060035;
        public static final int notification_bg_low_normal = 0x7f060036;
        public static final int notification_bg_low_pressed = 0x7f060037;
        public static final int notification_bg_normal = 0x7f060038;
        public static final int notification_bg_normal_pressed = 0x7f060039;
        public static final int notification_icon_background = 0x7f06003a;
        public static final int notification_template_icon_bg = 0x7f06003b;
        public static final int notification_template_icon_low_bg = 0x7f06003c;
        public static final int notification_tile_bg = 0x7f06003d;
        public static final int notify_panel_notification_icon_bg = 0x7f06003e;
        public static final int red_button = 0x7f06003f;
        public static final int red_button_pressed = 0x7f060040;
        public static final int reorder_dark = 0x7f060041;
        public static final int reorder_gray = 0x7f060042;
        public static final int reorder_light = 0x7f060043;
        public static final int undo = 0x7f060044;
        public static final int undo2 = 0x7f060045;
        public static final int undo_pressed = 0x7f060046;
    }
    public static final class id {
        private id() {}

        public static final int action0 = 0x7f070000;
        public static final int action_container = 0x7f070001;
        public static final int action_divider = 0x7f070002;
        public static final int action_image = 0x7f070003;
        public static final int action_text = 0x7f070004;
        public static final int actions = 0x7f070005;
        public static final int async = 0x7f070008;
        public static final int blocking = 0x7f070009;
        public static final int bottom = 0x7f07000a;
        public static final int cancel_action = 0x7f070012;
        public static final int chronometer = 0x7f070016;
        public static final int drag_handle = 0x7f07001a;
        public static final int edit_text = 0x7f07001b;
        public static final int end = 0x7f07001c;
        public static final int end_padder = 0x7f07001d;
        public static final int finding = 0x7f070060;
        public static final int forever = 0x7f070025;
        public static final int icon = 0x7f07002c;
        public static final int icon_group = 0x7f07002d;
        public static final int info = 0x7f07002e;
        public static final int italic = 0x7f07002f;
        public static final int label = 0x7f070030;
        public static final int left = 0x7f070031;
        public static final int line1 = 0x7f070032;
        public static final int line3 = 0x7f070033;
        public static final int lv_contents = 0x7f070034;
        public static final int media_actions = 0x7f070036;
        public static final int menu_item_send_mail = 0x7f070037;
        public static final int menu_item_send_sms = 0x7f070038;
        public static final int menu_item_settings = 0x7f070039;
        public static final int menu_item_share = 0x7f07003a;
        public static final int no = 0x7f07003c;
        public static final int none = 0x7f07003d;
        public static final int normal = 0x7f07003e;
        public static final int notification_background = 0x7f07003f;
        public static final int notification_main_column = 0x7f070040;
        public static final int notification_main_column_container = 0x7f070041;
        public static final int page_title = 0x7f070061;
        public static final int plus_more = 0x7f070062;
        public static final int right = 0x7f07004b;
        public static final int right_icon = 0x7f07004c;
        public static final int right_side = 0x7f07004d;
        public static final int search_str = 0x7f070063;
        public static final int start = 0x7f070051;
        public static final int status_bar_latest_event_content = 0x7f070052;
        public static final int tag_transition_group = 0x7f070053;
        public static final int text = 0x7f070054;
        public static final int text2 = 0x7f070055;
        public static final int time = 0x7f070059;
        public static final int title = 0x7f07005a;
        public static final int top = 0x7f07005b;
        public static final int yes = 0x7f07005f;
    }
    public static final class integer {
        private integer() {}

        public static final int cancel_button_image_alpha = 0x7f080000;
        public static final int status_bar_notification_info_maxnum = 0x7f080001;
    }
    public static final class layout {
        private layout() {}

        public static final int confirmation = 0x7f090001;
        public static final int nothing_found = 0x7f09001b;
        public static final int notification_action = 0x7f090005;
        public static final int notification_action_tombstone = 0x7f090006;
        public static final int notification_media_action = 0x7f090007;
        public static final int notification_media_cancel_action = 0x7f090008;
        public static final int notification_template_big_media = 0x7f090009;
        public static final int notification_template_big_media_custom = 0x7f09000a;
        public static final int notification_template_big_media_narrow = 0x7f09000b;
        public static final int notification_template_big_media_narrow_custom = 0x7f09000c;
        public static final int notification_template_custom_big = 0x7f09000d;
        public static final int notification_template_icon_group = 0x7f09000e;
        public static final int notification_template_lines_media = 0x7f09000f;
        public static final int notification_template_media = 0x7f090010;
        public static final int notification_template_media_custom = 0x7f090011;
        public static final int notification_template_part_chronometer = 0x7f090012;
        public static final int notification_template_part_time = 0x7f090013;
        public static final int search_result = 0x7f09001c;
    }
    public static final class menu {
        private menu() {}

        public static final int main_menu = 0x7f0a0000;
    }
    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0b0000;
        public static final int append = 0x7f0b0001;
        public static final int backup = 0x7f0b0002;
        public static final int backup_complete = 0x7f0b0003;
        public static final int backup_email = 0x7f0b0004;
        public static final int bad_backup_format = 0x7f0b0006;
        public static final int bad_backup_markers = 0x7f0b0007;
        public static final int bad_backup_version = 0x7f0b0008;
        public static final int cancel = 0x7f0b0009;
        public static final int contents = 0x7f0b000a;
        public static final int empty_page = 0x7f0b000b;
        public static final int found_more_few = 0x7f0b0043;
        public static final int found_more_many = 0x7f0b0044;
        public static final int found_more_one = 0x7f0b0045;
        public static final int found_more_other = 0x7f0b0046;
        public static final int found_more_two = 0x7f0b0047;
        public static final int found_more_zero = 0x7f0b0048;
        public static final int hide = 0x7f0b000e;
        public static final int menu = 0x7f0b000f;
        public static final int menu_share = 0x7f0b0010;
        public static final int no = 0x7f0b0011;
        public static final int no_email_feature = 0x7f0b0012;
        public static final int no_sms_feature = 0x7f0b0013;
        public static final int nothing_found = 0x7f0b0049;
        public static final int nt_append = 0x7f0b0014;
        public static final int nt_backup = 0x7f0b0015;
        public static final int nt_cancel = 0x7f0b0016;
        public static final int nt_close = 0x7f0b0017;
        public static final int nt_contents = 0x7f0b0018;
        public static final int nt_contents_item = 0x7f0b0019;
        public static final int nt_dark = 0x7f0b001a;
        public static final int nt_gray = 0x7f0b001b;
        public static final int nt_large = 0x7f0b001c;
        public static final int nt_light = 0x7f0b001d;
        public static final int nt_medium = 0x7f0b001e;
        public static final int nt_menu = 0x7f0b001f;
        public static final int nt_no = 0x7f0b0020;
        public static final int nt_ok = 0x7f0b0021;
        public static final int nt_page_hint_description = 0x7f0b0022;
        public static final int nt_page_scroll_view = 0x7f0b0023;
        public static final int nt_rate = 0x7f0b0024;
        public static final int nt_reorder = 0x7f0b0025;
        public static final int nt_replace = 0x7f0b0026;
        public static final int nt_restore = 0x7f0b0027;
        public static final int nt_settings = 0x7f0b0028;
        public static final int nt_small = 0x7f0b0029;
        public static final int nt_undo = 0x7f0b002a;
        public static final int nt_view_backup = 0x7f0b002b;
        public static final int nt_yes = 0x7f0b002c;
        public static final int ok = 0x7f0b002d;
        public static final int page_delete = 0x7f0b002e;
        public static final int page_delete_confirm = 0x7f0b002f;
        public static final int page_hint = 0x7f0b0030;
        public static final int rate_app = 0x7f0b0031;
        public static final int replace = 0x7f0b0032;
        public static final int restore = 0x7f0b0033;
        public static final int restore_box = 0x7f0b0034;
        public static final int restore_from_clipboard = 0x7f0b0035;
        public static final int restore_overwrite = 0x7f0b0036;
        public static final int save = 0x7f0b0037;
        public static final int select_backup = 0x7f0b0038;
        public static final int send_email = 0x7f0b0039;
        public static final int send_sms = 0x7f0b003a;
        public static final int settings = 0x7f0b003b;
        public static final int start_typing = 0x7f0b003c;
        public static final int status_bar_notification_info_overflow = 0x7f0b003d;
        public static final int tditl = 0x7f0b004a;
        public static final int use_last = 0x7f0b003f;
        public static final int view_backup = 0x7f0b0040;
        public static final int would_not_work = 0x7f0b0041;
        public static final int yes = 0x7f0b0042;
    }
    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 0x7f0c0000;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0c0001;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0c0002;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0c0003;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0c0004;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0c0005;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0c0006;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0c0007;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0c0008;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0c0009;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0c000a;
        public static final int Widget_Compat_NotificationActionText = 0x7f0c000b;
        public static final int Widget_Support_CoordinatorLayout = 0x7f0c000c;
        public static final int btn_black = 0x7f0c000d;
        public static final int btn_blue = 0x7f0c000e;
        public static final int btn_colored_abstract = 0x7f0c000f;
        public static final int btn_red = 0x7f0c0010;
        public static final int btn_undo = 0x7f0c0011;
        public static final int full_screen_dialog = 0x7f0c0012;
        public static final int sn_background_page = 0x7f0c0016;
        public static final int sn_edittext_page = 0x7f0c0017;
    }
    public static final class styleable {
        private styleable() {}

        /** 
         Attributes that can be used with a CoordinatorLayout.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #CoordinatorLayout_keylines org.belremex.notepad_shared:keylines}</code></td><td></td></tr>
         <tr><td><code>{@link #CoordinatorLayout_statusBarBackground org.belremex.notepad_shared:statusBarBackground}</code></td><td></td></tr>
         </table>
         @see #CoordinatorLayout_keylines
         @see #CoordinatorLayout_statusBarBackground
        */
        public static final int[] CoordinatorLayout = {
            0x7f020023, 0x7f020037
        };
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#keylines}
          attribute's value can be found in the {@link #CoordinatorLayout} array.
          @attr name org.belremex.notepad_shared:keylines
        */
        public static final int CoordinatorLayout_keylines = 0;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#statusBarBackground}
          attribute's value can be found in the {@link #CoordinatorLayout} array.
          @attr name org.belremex.notepad_shared:statusBarBackground
        */
        public static final int CoordinatorLayout_statusBarBackground = 1;
        /** 
         Per-child attributes for CoordinatorLayout children.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #CoordinatorLayout_Layout_android_layout_gravity android:layout_gravity}</code></td><td></td></tr>
         <tr><td><code>{@link #CoordinatorLayout_Layout_layout_anchor org.belremex.notepad_shared:layout_anchor}</code></td><td></td></tr>
         <tr><td><code>{@link #CoordinatorLayout_Layout_layout_anchorGravity org.belremex.notepad_shared:layout_anchorGravity}</code></td><td></td></tr>
         <tr><td><code>{@link #CoordinatorLayout_Layout_layout_behavior org.belremex.notepad_shared:layout_behavior}</code></td><td></td></tr>
         <tr><td><code>{@link #CoordinatorLayout_Layout_layout_dodgeInsetEdges org.belremex.notepad_shared:layout_dodgeInsetEdges}</code></td><td></td></tr>
         <tr><td><code>{@link #CoordinatorLayout_Layout_layout_insetEdge org.belremex.notepad_shared:layout_insetEdge}</code></td><td></td></tr>
         <tr><td><code>{@link #CoordinatorLayout_Layout_layout_keyline org.belremex.notepad_shared:layout_keyline}</code></td><td></td></tr>
         </table>
         @see #CoordinatorLayout_Layout_android_layout_gravity
         @see #CoordinatorLayout_Layout_layout_anchor
         @see #CoordinatorLayout_Layout_layout_anchorGravity
         @see #CoordinatorLayout_Layout_layout_behavior
         @see #CoordinatorLayout_Layout_layout_dodgeInsetEdges
         @see #CoordinatorLayout_Layout_layout_insetEdge
         @see #CoordinatorLayout_Layout_layout_keyline
        */
        public static final int[] CoordinatorLayout_Layout = {
            0x010100b3, 0x7f020024, 0x7f020025, 0x7f020026,
            0x7f020027, 0x7f020028, 0x7f020029
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#layout_gravity}
          attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
          @attr name android:layout_gravity
        */
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#layout_anchor}
          attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
          @attr name org.belremex.notepad_shared:layout_anchor
        */
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#layout_anchorGravity}
          attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
          @attr name org.belremex.notepad_shared:layout_anchorGravity
        */
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#layout_behavior}
          attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
          @attr name org.belremex.notepad_shared:layout_behavior
        */
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#layout_dodgeInsetEdges}
          attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
          @attr name org.belremex.notepad_shared:layout_dodgeInsetEdges
        */
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#layout_insetEdge}
          attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
          @attr name org.belremex.notepad_shared:layout_insetEdge
        */
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#layout_keyline}
          attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
          @attr name org.belremex.notepad_shared:layout_keyline
        */
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        /** 
         Attributes that can be used with a FontFamily.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #FontFamily_fontProviderAuthority org.belremex.notepad_shared:fontProviderAuthority}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamily_fontProviderCerts org.belremex.notepad_shared:fontProviderCerts}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamily_fontProviderFetchStrategy org.belremex.notepad_shared:fontProviderFetchStrategy}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamily_fontProviderFetchTimeout org.belremex.notepad_shared:fontProviderFetchTimeout}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamily_fontProviderPackage org.belremex.notepad_shared:fontProviderPackage}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamily_fontProviderQuery org.belremex.notepad_shared:fontProviderQuery}</code></td><td></td></tr>
         </table>
         @see #FontFamily_fontProviderAuthority
         @see #FontFamily_fontProviderCerts
         @see #FontFamily_fontProviderFetchStrategy
         @see #FontFamily_fontProviderFetchTimeout
         @see #FontFamily_fontProviderPackage
         @see #FontFamily_fontProviderQuery
        */
        public static final int[] FontFamily = {
            0x7f020018, 0x7f020019, 0x7f02001a, 0x7f02001b,
            0x7f02001c, 0x7f02001d
        };
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#fontProviderAuthority}
          attribute's value can be found in the {@link #FontFamily} array.
          @attr name org.belremex.notepad_shared:fontProviderAuthority
        */
        public static final int FontFamily_fontProviderAuthority = 0;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#fontProviderCerts}
          attribute's value can be found in the {@link #FontFamily} array.
          @attr name org.belremex.notepad_shared:fontProviderCerts
        */
        public static final int FontFamily_fontProviderCerts = 1;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#fontProviderFetchStrategy}
          attribute's value can be found in the {@link #FontFamily} array.
          @attr name org.belremex.notepad_shared:fontProviderFetchStrategy
        */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#fontProviderFetchTimeout}
          attribute's value can be found in the {@link #FontFamily} array.
          @attr name org.belremex.notepad_shared:fontProviderFetchTimeout
        */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#fontProviderPackage}
          attribute's value can be found in the {@link #FontFamily} array.
          @attr name org.belremex.notepad_shared:fontProviderPackage
        */
        public static final int FontFamily_fontProviderPackage = 4;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#fontProviderQuery}
          attribute's value can be found in the {@link #FontFamily} array.
          @attr name org.belremex.notepad_shared:fontProviderQuery
        */
        public static final int FontFamily_fontProviderQuery = 5;
        /** 
         Attributes that can be used with a FontFamilyFont.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #FontFamilyFont_android_font android:font}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamilyFont_android_fontStyle android:fontStyle}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamilyFont_android_fontWeight android:fontWeight}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamilyFont_font org.belremex.notepad_shared:font}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamilyFont_fontStyle org.belremex.notepad_shared:fontStyle}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamilyFont_fontWeight org.belremex.notepad_shared:fontWeight}</code></td><td></td></tr>
         </table>
         @see #FontFamilyFont_android_font
         @see #FontFamilyFont_android_fontStyle
         @see #FontFamilyFont_android_fontWeight
         @see #FontFamilyFont_font
         @see #FontFamilyFont_fontStyle
         @see #FontFamilyFont_fontWeight
        */
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x7f020017,
            0x7f02001e, 0x7f02001f
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#font}
          attribute's value can be found in the {@link #FontFamilyFont} array.
          @attr name android:font
        */
        public static final int FontFamilyFont_android_font = 0;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#fontWeight}
          attribute's value can be found in the {@link #FontFamilyFont} array.
          @attr name android:fontWeight
        */
        public static final int FontFamilyFont_android_fontWeight = 1;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#fontStyle}
          attribute's value can be found in the {@link #FontFamilyFont} array.
          @attr name android:fontStyle
        */
        public static final int FontFamilyFont_android_fontStyle = 2;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#font}
          attribute's value can be found in the {@link #FontFamilyFont} array.
          @attr name org.belremex.notepad_shared:font
        */
        public static final int FontFamilyFont_font = 3;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#fontStyle}
          attribute's value can be found in the {@link #FontFamilyFont} array.
          @attr name org.belremex.notepad_shared:fontStyle
        */
        public static final int FontFamilyFont_fontStyle = 4;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#fontWeight}
          attribute's value can be found in the {@link #FontFamilyFont} array.
          @attr name org.belremex.notepad_shared:fontWeight
        */
        public static final int FontFamilyFont_fontWeight = 5;
        /** 
         Attributes that can be used with a MagnetScrollView.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #MagnetScrollView_fillViewport org.belremex.notepad_shared:fillViewport}</code></td><td></td></tr>
         <tr><td><code>{@link #MagnetScrollView_heightOverflow org.belremex.notepad_shared:heightOverflow}</code></td><td></td></tr>
         </table>
         @see #MagnetScrollView_fillViewport
         @see #MagnetScrollView_heightOverflow
        */
        public static final int[] MagnetScrollView = {
            0x7f020013, 0x7f020020
        };
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#fillViewport}
          attribute's value can be found in the {@link #MagnetScrollView} array.
          @attr name org.belremex.notepad_shared:fillViewport
        */
        public static final int MagnetScrollView_fillViewport = 0;
        /**
          <p>This symbol is the offset where the {@link org.belremex.notepad_shared.R.attr#heightOverflow}
          attribute's value can be found in the {@link #MagnetScrollView} array.
          @attr name org.belremex.notepad_shared:heightOverflow
        */
        public static final int MagnetScrollView_heightOverflow = 1;
    };
}
