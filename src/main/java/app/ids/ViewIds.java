/*
 * Holds named int identifiers as static final fields. They are listed in ASCII name order, and
 * their values rise along that same order, so no two fields share a value. The class has no
 * methods; callers refer to the fields by name. Most fields are constant variables set at their
 * declaration, which the compiler copies into each caller. The last group is assigned in a static
 * initializer and is read from this class at run time.
 */
package app.ids;

/**
 * Declared final, so it can't be subclassed. It declares no constructor, so the default one
 * applies, and instances carry no state.
 */
public final class ViewIds {
    /**
     * Uppercase names come first because uppercase letters sort before lowercase in ASCII. Values
     * skip numbers between entries: BOTTOM_START is 2131296258 and TOP_END is 2131296265. A new
     * entry keeps the ascending order only if its value falls between those of its neighbours.
     */
    public static final int BOTTOM_END = 2131296257;
    public static final int BOTTOM_START = 2131296258;
    public static final int TOP_END = 2131296265;
    public static final int TOP_START = 2131296266;
    /**
     * Constant variables like this one are inlined into every class that reads them at compile
     * time. Changing a value here has no effect on already compiled callers until they are
     * rebuilt.
     */
    public static final int accessibility_action_clickable_span = 2131296272;
    /**
     * The 32 custom action fields, numbered 0 to 31, take the consecutive values 2131296273 to
     * 2131296304 in string order, not numeric order. For example, _1 is 2131296274 and _10 is
     * 2131296275, while _2 comes only after _19, at 2131296285.
     */
    public static final int accessibility_custom_action_0 = 2131296273;
    public static final int accessibility_custom_action_1 = 2131296274;
    public static final int accessibility_custom_action_10 = 2131296275;
    public static final int accessibility_custom_action_11 = 2131296276;
    public static final int accessibility_custom_action_12 = 2131296277;
    public static final int accessibility_custom_action_13 = 2131296278;
    public static final int accessibility_custom_action_14 = 2131296279;
    public static final int accessibility_custom_action_15 = 2131296280;
    public static final int accessibility_custom_action_16 = 2131296281;
    public static final int accessibility_custom_action_17 = 2131296282;
    public static final int accessibility_custom_action_18 = 2131296283;
    public static final int accessibility_custom_action_19 = 2131296284;
    public static final int accessibility_custom_action_2 = 2131296285;
    public static final int accessibility_custom_action_20 = 2131296286;
    public static final int accessibility_custom_action_21 = 2131296287;
    public static final int accessibility_custom_action_22 = 2131296288;
    public static final int accessibility_custom_action_23 = 2131296289;
    public static final int accessibility_custom_action_24 = 2131296290;
    public static final int accessibility_custom_action_25 = 2131296291;
    public static final int accessibility_custom_action_26 = 2131296292;
    public static final int accessibility_custom_action_27 = 2131296293;
    public static final int accessibility_custom_action_28 = 2131296294;
    public static final int accessibility_custom_action_29 = 2131296295;
    public static final int accessibility_custom_action_3 = 2131296296;
    public static final int accessibility_custom_action_30 = 2131296297;
    public static final int accessibility_custom_action_31 = 2131296298;
    public static final int accessibility_custom_action_4 = 2131296299;
    public static final int accessibility_custom_action_5 = 2131296300;
    public static final int accessibility_custom_action_6 = 2131296301;
    public static final int accessibility_custom_action_7 = 2131296302;
    public static final int accessibility_custom_action_8 = 2131296303;
    public static final int accessibility_custom_action_9 = 2131296304;
    /**
     * The action fields run from 2131296306 to 2131296323 without gaps. No field here holds
     * 2131296305, the value between accessibility_custom_action_9 and action_bar.
     */
    public static final int action_bar = 2131296306;
    public static final int action_bar_activity_content = 2131296307;
    public static final int action_bar_container = 2131296308;
    public static final int action_bar_root = 2131296309;
    public static final int action_bar_spinner = 2131296310;
    public static final int action_bar_subtitle = 2131296311;
    public static final int action_bar_title = 2131296312;
    public static final int action_container = 2131296313;
    public static final int action_context_bar = 2131296314;
    public static final int action_divider = 2131296315;
    public static final int action_image = 2131296316;
    public static final int action_menu_divider = 2131296317;
    public static final int action_menu_presenter = 2131296318;
    public static final int action_mode_bar = 2131296319;
    public static final int action_mode_bar_stub = 2131296320;
    public static final int action_mode_close_button = 2131296321;
    public static final int action_text = 2131296322;
    public static final int actions = 2131296323;
    /**
     * After actions at 2131296323 the values jump to 2131296337, one of many gaps in the sequence.
     * Nothing in this class refers to the skipped values.
     */
    public static final int activity_chooser_view_content = 2131296337;
    public static final int add = 2131296342;
    public static final int alertTitle = 2131296366;
    public static final int async = 2131296416;
    public static final int auto = 2131296419;
    public static final int blocking = 2131296424;
    /**
     * bottom is 2131296426 and buttonPanel is 2131296434. cancel_button, assigned in the static
     * block, takes 2131296438 from the gap after buttonPanel, so both groups together keep one
     * ascending order.
     */
    public static final int bottom = 2131296426;
    public static final int buttonPanel = 2131296434;
    public static final int center = 2131296441;
    public static final int checkbox = 2131296446;
    public static final int checked = 2131296447;
    public static final int chip = 2131296448;
    public static final int chip_group = 2131296449;
    public static final int chronometer = 2131296450;
    public static final int clear_text = 2131296451;
    public static final int container = 2131296464;
    public static final int content = 2131296465;
    public static final int contentPanel = 2131296466;
    public static final int coordinator = 2131296467;
    public static final int custom = 2131296469;
    public static final int customPanel = 2131296470;
    public static final int cut = 2131296471;
    public static final int date_picker_actions = 2131296474;
    public static final int decor_content_parent = 2131296493;
    public static final int default_activity_button = 2131296494;
    /**
     * design_menu_item_action_area is 2131296498. The static-block fields
     * design_menu_item_action_area_stub and design_menu_item_text take 2131296499 and 2131296500,
     * just before design_navigation_view at 2131296501.
     */
    public static final int design_bottom_sheet = 2131296497;
    public static final int design_menu_item_action_area = 2131296498;
    public static final int design_navigation_view = 2131296501;
    public static final int dialog_button = 2131296522;
    public static final int dropdown_menu = 2131296532;
    public static final int edit_query = 2131296552;
    public static final int end = 2131296556;
    public static final int expand_activities_button = 2131296569;
    public static final int expanded_menu = 2131296572;
    public static final int fade = 2131296573;
    public static final int fill = 2131296574;
    public static final int filled = 2131296577;
    public static final int filter_chip = 2131296578;
    public static final int fixed = 2131296580;
    public static final int forever = 2131296581;
    public static final int ghost_view = 2131296583;
    public static final int ghost_view_holder = 2131296584;
    public static final int group_divider = 2131296588;
    public static final int home = 2131296595;
    public static final int icon_group = 2131296601;
    public static final int image = 2131296605;
    public static final int info = 2131296606;
    public static final int italic = 2131296620;
    public static final int item_touch_helper_previous_elevation = 2131296621;
    public static final int labeled = 2131296625;
    public static final int left = 2131296630;
    public static final int line1 = 2131296632;
    public static final int line3 = 2131296633;
    /**
     * listMode precedes list_item because M sorts before the underscore in ASCII. The same rule
     * places text2 and textSpacerNoButtons before text_input_end_icon, and titleDividerNoCustom
     * before title_template.
     */
    public static final int listMode = 2131296634;
    public static final int list_item = 2131296635;
    public static final int masked = 2131296661;
    public static final int message = 2131296676;
    public static final int mini = 2131296679;
    /**
     * month_navigation_bar at 2131296681 is followed by the static-block month fields at
     * 2131296682 to 2131296685. mtrl_calendar_day_selector_frame and mtrl_calendar_days_of_week
     * then take 2131296688 and 2131296689, before mtrl_calendar_frame at 2131296690.
     */
    public static final int month_navigation_bar = 2131296681;
    public static final int mtrl_calendar_frame = 2131296690;
    public static final int mtrl_calendar_main_pane = 2131296691;
    public static final int mtrl_calendar_selection_frame = 2131296693;
    public static final int mtrl_calendar_text_input_frame = 2131296694;
    /**
     * The mtrl_picker fields fill 2131296699 to 2131296707 in a row. They follow the static-block
     * fields that end at mtrl_internal_children_alpha_tag, 2131296698.
     */
    public static final int mtrl_picker_fullscreen = 2131296699;
    public static final int mtrl_picker_header = 2131296700;
    public static final int mtrl_picker_header_selection_text = 2131296701;
    public static final int mtrl_picker_header_title_and_selection = 2131296702;
    public static final int mtrl_picker_header_toggle = 2131296703;
    public static final int mtrl_picker_text_input_date = 2131296704;
    public static final int mtrl_picker_text_input_range_end = 2131296705;
    public static final int mtrl_picker_text_input_range_start = 2131296706;
    public static final int mtrl_picker_title_text = 2131296707;
    public static final int multiply = 2131296708;
    public static final int navigation_header_container = 2131296711;
    public static final int none = 2131296733;
    public static final int normal = 2131296734;
    public static final int notification_background = 2131296735;
    public static final int notification_main_column = 2131296736;
    public static final int notification_main_column_container = 2131296737;
    public static final int off = 2131296739;
    public static final int on = 2131296741;
    public static final int outline = 2131296748;
    public static final int parallax = 2131296751;
    public static final int parentPanel = 2131296753;
    public static final int parent_matrix = 2131296754;
    public static final int password_toggle = 2131296755;
    public static final int pin = 2131296776;
    public static final int progress_circular = 2131296788;
    public static final int progress_horizontal = 2131296789;
    public static final int radio = 2131296799;
    public static final int right = 2131296804;
    public static final int right_icon = 2131296805;
    public static final int right_side = 2131296806;
    public static final int rounded = 2131296809;
    public static final int save_non_transition_alpha = 2131296815;
    public static final int save_overlay_view = 2131296816;
    public static final int scale = 2131296817;
    public static final int screen = 2131296825;
    public static final int scrollIndicatorDown = 2131296828;
    public static final int scrollIndicatorUp = 2131296829;
    public static final int scrollView = 2131296830;
    public static final int scrollable = 2131296831;
    public static final int search_badge = 2131296832;
    /**
     * The ten search fields hold the consecutive values 2131296832 to 2131296841.
     */
    public static final int search_bar = 2131296833;
    public static final int search_button = 2131296834;
    public static final int search_close_btn = 2131296835;
    public static final int search_edit_frame = 2131296836;
    public static final int search_go_btn = 2131296837;
    public static final int search_mag_icon = 2131296838;
    public static final int search_plate = 2131296839;
    public static final int search_src_text = 2131296840;
    public static final int search_voice_btn = 2131296841;
    public static final int select_dialog_listview = 2131296845;
    public static final int selected = 2131296846;
    public static final int shortcut = 2131296854;
    public static final int slide = 2131296892;
    public static final int spacer = 2131296899;
    public static final int split_action_bar = 2131296905;
    public static final int src_atop = 2131296908;
    public static final int src_in = 2131296909;
    public static final int src_over = 2131296910;
    public static final int start = 2131296914;
    public static final int stretch = 2131296918;
    public static final int submenuarrow = 2131296919;
    public static final int submit_area = 2131296920;
    public static final int tabMode = 2131296922;
    /**
     * The tag fields run from 2131296923 to 2131296930 with no gap.
     */
    public static final int tag_accessibility_actions = 2131296923;
    public static final int tag_accessibility_clickable_spans = 2131296924;
    public static final int tag_accessibility_heading = 2131296925;
    public static final int tag_accessibility_pane_title = 2131296926;
    public static final int tag_screen_reader_focusable = 2131296927;
    public static final int tag_transition_group = 2131296928;
    public static final int tag_unhandled_key_event_manager = 2131296929;
    public static final int tag_unhandled_key_listeners = 2131296930;
    public static final int test_checkbox_android_button_tint = 2131296932;
    public static final int test_checkbox_app_button_tint = 2131296933;
    /**
     * text at 2131296934 and text2 at 2131296935 are adjacent. textinput_counter, textinput_error
     * and textinput_helper_text from the static block take 2131296943 to 2131296945, after
     * text_input_start_icon at 2131296942.
     */
    public static final int text = 2131296934;
    public static final int text2 = 2131296935;
    public static final int textSpacerNoButtons = 2131296937;
    public static final int textSpacerNoTitle = 2131296938;
    public static final int text_input_end_icon = 2131296941;
    public static final int text_input_start_icon = 2131296942;
    public static final int time = 2131296973;
    public static final int title = 2131296975;
    public static final int titleDividerNoCustom = 2131296976;
    public static final int title_template = 2131296978;
    public static final int top = 2131296979;
    public static final int topPanel = 2131296980;
    public static final int touch_outside = 2131296984;
    /**
     * The five transition fields take 2131296985 to 2131296989 in a row.
     */
    public static final int transition_current_scene = 2131296985;
    public static final int transition_layout_save = 2131296986;
    public static final int transition_position = 2131296987;
    public static final int transition_scene_layoutid_cache = 2131296988;
    public static final int transition_transform = 2131296989;
    public static final int unchecked = 2131296998;
    public static final int uniform = 2131296999;
    /**
     * unlabeled is 2131297000 and up is 2131297001, followed by a gap of 28 values up to visible
     * at 2131297030.
     */
    public static final int unlabeled = 2131297000;
    public static final int up = 2131297001;
    public static final int visible = 2131297030;
    /**
     * wrap_content holds the largest value in the class, 2131297048.
     */
    public static final int wrap_content = 2131297048;

    /**
     * The 25 fields from here on are blank finals, so they are not constant variables. They can't
     * serve as case labels in a switch or as annotation values, and callers read them from this
     * class at run time instead of inlining them. Each one must be assigned exactly once in the
     * static block below, or the class fails to compile.
     */
    public static final int cancel_button;
    public static final int confirm_button;
    public static final int design_menu_item_action_area_stub;
    public static final int design_menu_item_text;
    public static final int icon;
    public static final int largeLabel;
    public static final int month_grid;
    public static final int month_navigation_fragment_toggle;
    public static final int month_navigation_next;
    public static final int month_navigation_previous;
    public static final int month_title;
    public static final int mtrl_calendar_day_selector_frame;
    public static final int mtrl_calendar_days_of_week;
    public static final int mtrl_calendar_months;
    public static final int mtrl_calendar_year_selector_frame;
    public static final int mtrl_card_checked_layer_id;
    public static final int mtrl_child_content_container;
    public static final int mtrl_internal_children_alpha_tag;
    public static final int smallLabel;
    public static final int snackbar_action;
    public static final int snackbar_text;
    public static final int textinput_counter;
    public static final int textinput_error;
    public static final int textinput_helper_text;
    public static final int view_offset_helper;

    static {
        // Runs once, when the class is initialized. Reading one of the blank finals triggers that
        // initialization. Reading an inlined constant such as action_bar does not, since its value
        // is already in the caller.
        cancel_button = 2131296438;
        confirm_button = 2131296461;
        design_menu_item_action_area_stub = 2131296499;
        design_menu_item_text = 2131296500;
        icon = 2131296600;
        largeLabel = 2131296626;
        month_grid = 2131296680;
        month_navigation_fragment_toggle = 2131296682;
        month_navigation_next = 2131296683;
        month_navigation_previous = 2131296684;
        month_title = 2131296685;
        mtrl_calendar_day_selector_frame = 2131296688;
        mtrl_calendar_days_of_week = 2131296689;
        mtrl_calendar_months = 2131296692;
        mtrl_calendar_year_selector_frame = 2131296695;
        mtrl_card_checked_layer_id = 2131296696;
        mtrl_child_content_container = 2131296697;
        mtrl_internal_children_alpha_tag = 2131296698;
        smallLabel = 2131296894;
        snackbar_action = 2131296895;
        snackbar_text = 2131296896;
        textinput_counter = 2131296943;
        textinput_error = 2131296944;
        textinput_helper_text = 2131296945;
        // view_offset_helper takes 2131297029 from the gap between up and visible, the last slot
        // used by the static block.
        view_offset_helper = 2131297029;
    }
}
