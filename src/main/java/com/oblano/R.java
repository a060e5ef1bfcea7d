package com.oblano;

public final class R {
    public static final class attr {
        public static final int simpleAlertDialogStyle = 0x7f010085;
        public static final int sadButtonTextStyle = 0x7f010088;
        public static final int sadButtonTopDividerBackground = 0x7f01008e;
        public static final int sadButtonVerticalDividerBackground = 0x7f01008f;
        public static final int sadListChoiceIndicatorSingle = 0x7f01008d;
        public static final int sadListItemTextStyle = 0x7f010089;
        public static final int sadListSelectorBackground = 0x7f01008a;
        public static final int sadMessageTextStyle = 0x7f010087;
        public static final int sadTitleSeparatorBackground = 0x7f01008b;
        public static final int sadTitleSeparatorHeight = 0x7f01008c;
        public static final int sadTitleTextStyle = 0x7f010086;
        public static final int sadBackgroundFull = 0x7f010090;
        public static final int sadBackgroundTop = 0x7f010091;
        public static final int sadBackgroundMiddle = 0x7f010092;
        public static final int sadBackgroundBottom = 0x7f010093;
    }
    public static final class color {
        public static final int sad__white = 0x7f070025;
        public static final int sad__black = 0x7f070021;
        public static final int sad__holo_light_divider = 0x7f070024;
        public static final int sad__holo_dark_divider = 0x7f070023;
        public static final int sad__holo_blue = 0x7f070022;
    }
    public static final class dimen {
        public static final int sad__dialog_title_height = 0x7f080033;
        public static final int sad__simple_list_item_padding_right = 0x7f080036;
        public static final int sad__simple_list_item_padding_left = 0x7f080035;
        public static final int sad__dialog_title_separator_height = 0x7f080034;
    }
    public static final class drawable {
        public static final int sad__btn_radio_holo_dark = 0x7f0200dd;
        public static final int sad__btn_radio_holo_light = 0x7f0200de;
        public static final int sad__btn_radio_off_pressed_holo_light = 0x7f0200e8;
        public static final int sad__btn_radio_on_focused_holo_dark = 0x7f0200ed;
        public static final int sad__list_longpressed_holo = 0x7f0200fc;
        public static final int sad__list_selector_jb_holo_light = 0x7f02010d;
        public static final int sad__dialog_bottom_holo_light = 0x7f0200f4;
        public static final int sad__btn_radio_off_focused_holo_light = 0x7f0200e4;
        public static final int sad__list_selector_holo_light = 0x7f02010b;
        public static final int sad__btn_radio_off_disabled_focused_holo_dark = 0x7f0200df;
        public static final int sad__list_longpressed_holo_light = 0x7f0200fe;
        public static final int sad__btn_radio_off_disabled_focused_holo_light = 0x7f0200e0;
        public static final int sad__btn_radio_off_focused_holo_dark = 0x7f0200e3;
        public static final int sad__btn_radio_on_holo_dark = 0x7f0200ef;
        public static final int sad__btn_radio_off_disabled_holo_dark = 0x7f0200e1;
        public static final int sad__list_pressed_jb_holo = 0x7f020101;
        public static final int sad__list_selector_disabled_holo_dark = 0x7f020106;
        public static final int sad__btn_radio_off_pressed_holo_dark = 0x7f0200e7;
        public static final int sad__btn_radio_on_disabled_focused_holo_light = 0x7f0200ea;
        public static final int sad__list_pressed_holo_dark = 0x7f0200ff;
        public static final int sad__list_pressed_holo_light = 0x7f020100;
        public static final int sad__btn_radio_off_disabled_holo_light = 0x7f0200e2;
        public static final int sad__list_selector_background_transition_jb_holo_light = 0x7f020105;
        public static final int sad__dialog_top_holo_dark = 0x7f0200f9;
        public static final int sad__btn_radio_on_disabled_focused_holo_dark = 0x7f0200e9;
        public static final int sad__btn_radio_off_holo_light = 0x7f0200e6;
        public static final int sad__list_longpressed_holo_dark = 0x7f0200fd;
        public static final int sad__dialog_full_holo_dark = 0x7f0200f5;
        public static final int sad__list_selector_background_transition_holo_dark = 0x7f020102;
        public static final int sad__dialog_top_holo_light = 0x7f0200fa;
        public static final int sad__list_focused_holo = 0x7f0200fb;
        public static final int sad__dialog_bottom_holo_dark = 0x7f0200f3;
        public static final int sad__list_selector_background_transition_holo_light = 0x7f020103;
        public static final int sad__btn_radio_off_holo_dark = 0x7f0200e5;
        public static final int sad__list_selector_holo_dark = 0x7f02010a;
        public static final int sad__btn_radio_on_holo_light = 0x7f0200f0;
        public static final int sad__list_selector_background_transition_jb_holo_dark = 0x7f020104;
        public static final int sad__btn_radio_on_pressed_holo_light = 0x7f0200f2;
        public static final int sad__list_selector_focused_holo_dark = 0x7f020108;
        public static final int sad__btn_radio_on_disabled_holo_dark = 0x7f0200eb;
        public static final int sad__btn_radio_on_pressed_holo_dark = 0x7f0200f1;
        public static final int sad__btn_radio_on_disabled_holo_light = 0x7f0200ec;
        public static final int sad__list_selector_disabled_holo_light = 0x7f020107;
        public static final int sad__list_selector_focused_holo_light = 0x7f020109;
        public static final int sad__btn_radio_on_focused_holo_light = 0x7f0200ee;
        public static final int sad__dialog_middle_holo_dark = 0x7f0200f7;
        public static final int sad__dialog_middle_holo_light = 0x7f0200f8;
        public static final int sad__dialog_full_holo_light = 0x7f0200f6;
        public static final int sad__list_selector_jb_holo_dark = 0x7f02010c;
    }
    public static final class id {
        public static final int body = 0x7f090105;
        public static final int header = 0x7f090102;
        public static final int bar_wrapper = 0x7f090103;
        public static final int button_divider_neutral = 0x7f090110;
        public static final int button_neutral = 0x7f09010e;
        public static final int button_divider_top = 0x7f090109;
        public static final int bar = 0x7f090104;
        public static final int button_neutral_label = 0x7f09010f;
        public static final int icon = 0x7f090043;
        public static final int view = 0x7f090107;
        public static final int title = 0x7f090044;
        public static final int footer = 0x7f09010a;
        public static final int message = 0x7f090106;
        public static final int wrap_content = 0x7f090022;
        public static final int button_divider = 0x7f09010d;
        public static final int button_negative = 0x7f090111;
        public static final int fill_parent = 0x7f090020;
        public static final int match_parent = 0x7f090021;
        public static final int button_positive = 0x7f09010b;
        public static final int button_positive_label = 0x7f09010c;
        public static final int button_negative_label = 0x7f090112;
        public static final int list = 0x7f090108;
    }
    public static final class layout {
        public static final int sad__dialog_view_editor = 0x7f03003c;
        public static final int sad__dialog_simple = 0x7f03003a;
        public static final int sad__dialog_simple_footer = 0x7f03003b;
    }
    public static final class string {
        public static final int sad__icon_description = 0x7f0b00f1;
    }
    public static final class style {
        public static final int TextAppearance = 0x7f0c001f;
        public static final int TextAppearance_SimpleAlertDialog_Light_Widget_Title = 0x7f0c004d;
        public static final int TextAppearance_SimpleAlertDialog_Widget_Button = 0x7f0c004f;
        public static final int Theme_SimpleAlertDialog_Light = 0x7f0c006a;
        public static final int Theme_SimpleAlertDialogBase = 0x7f0c006b;
        public static final int TextAppearance_SimpleAlertDialog_Light = 0x7f0c0048;
        public static final int TextAppearance_SimpleAlertDialog_Light_Widget = 0x7f0c0049;
        public static final int Theme_SimpleAlertDialog = 0x7f0c0069;
        public static final int TextAppearance_SimpleAlertDialog_Light_Widget_Button = 0x7f0c004a;
        public static final int TextAppearance_SimpleAlertDialog_Widget_Title = 0x7f0c0052;
        public static final int TextAppearance_SimpleAlertDialog_Widget_ListItem = 0x7f0c0050;
        public static final int TextAppearance_SimpleAlertDialog_Widget = 0x7f0c004e;
        public static final int TextAppearance_SimpleAlertDialog_Widget_Message = 0x7f0c0051;
        public static final int TextAppearance_SimpleAlertDialog_Light_Widget_Message = 0x7f0c004c;
        public static final int Theme = 0x7f0c0055;
        public static final int TextAppearance_SimpleAlertDialog = 0x7f0c0047;
        public static final int Theme_SimpleAlertDialogBase_Light = 0x7f0c006c;
        public static final int TextAppearance_SimpleAlertDialog_Light_Widget_ListItem = 0x7f0c004b;
    }
    public static final class styleable {
        public static final int[] SimpleAlertDialog = { 0x7f010085 };
        public static final int SimpleAlertDialogStyle_sadListSelectorBackground = 4;
        public static final int SimpleAlertDialogStyle_sadBackgroundMiddle = 12;
        public static final int SimpleAlertDialogStyle_sadListChoiceIndicatorSingle = 7;
        public static final int SimpleAlertDialogStyle_sadTitleSeparatorHeight = 6;
        public static final int SimpleAlertDialogStyle_sadBackgroundBottom = 13;
        public static final int SimpleAlertDialogStyle_sadButtonVerticalDividerBackground = 9;
        public static final int SimpleAlertDialogStyle_sadTitleTextStyle = 0;
        public static final int SimpleAlertDialogStyle_sadListItemTextStyle = 3;
        public static final int SimpleAlertDialogStyle_sadButtonTextStyle = 2;
        public static final int[] SimpleAlertDialogStyle = {
            0x7f010086, 0x7f010087, 0x7f010088, 0x7f010089, 0x7f01008a, 0x7f01008b, 0x7f01008c,
            0x7f01008d, 0x7f01008e, 0x7f01008f, 0x7f010090, 0x7f010091, 0x7f010092, 0x7f010093
        };
        public static final int SimpleAlertDialogStyle_sadBackgroundTop = 11;
        public static final int SimpleAlertDialogStyle_sadButtonTopDividerBackground = 8;
        public static final int SimpleAlertDialogStyle_sadTitleSeparatorBackground = 5;
        public static final int SimpleAlertDialogStyle_sadMessageTextStyle = 1;
        public static final int SimpleAlertDialog_simpleAlertDialogStyle = 0;
        public static final int SimpleAlertDialogStyle_sadBackgroundFull = 10;
    }
}
