package com.cyrilor.PenReaderSerial;

public final class R {
    public static final class array {
        public static final int add_languages_names = 0x7f06000c;
        public static final int add_languages_values = 0x7f06000d;
        public static final int demo_version_messages = 0x7f060012;
        public static final int languages_dictionaries_URL = 0x7f060011;
        public static final int languages_dictionaries_size = 0x7f060010;
        public static final int languages_digits_names = 0x7f060005;
        public static final int languages_digits_short_names = 0x7f060007;
        public static final int languages_digits_values = 0x7f060006;
        public static final int languages_names = 0x7f060002;
        public static final int languages_short_names = 0x7f060004;
        public static final int languages_values = 0x7f060003;
        public static final int macro_languages_names = 0x7f06000a;
        public static final int macro_languages_values = 0x7f06000b;
        public static final int pane_content_names = 0x7f060000;
        public static final int pane_content_values = 0x7f060001;
        public static final int spec_languages_names = 0x7f060008;
        public static final int spec_languages_values = 0x7f060009;
        public static final int symbol_not_symbol_names = 0x7f06000e;
        public static final int symbol_not_symbol_values = 0x7f06000f;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int candidate_background = 0x7f070003;
        public static final int candidate_normal = 0x7f070000;
        public static final int candidate_other = 0x7f070002;
        public static final int candidate_recommended = 0x7f070001;
    }

    public static final class dimen {
        public static final int candidate_font_height = 0x7f080001;
        public static final int candidate_vertical_padding = 0x7f080002;
        public static final int key_height = 0x7f080000;
        public static final int key_width = 0x7f080003;
    }

    public static final class drawable {
        public static final int comma = 0x7f020000;
        public static final int icon = 0x7f020001;
        public static final int point = 0x7f020002;
        public static final int space = 0x7f020003;
    }

    public static final class id {
        public static final int ButtonOTA = 0x7f0a000a;
        public static final int ButtonPC = 0x7f0a000b;
        public static final int LoadBase_Message = 0x7f0a0006;
        public static final int Ok_Load = 0x7f0a000c;
        public static final int RadioGroupMain = 0x7f0a0009;
        public static final int RadioGroupOnline = 0x7f0a000f;
        public static final int Start_Stop_Load = 0x7f0a0021;
        public static final int Stop_Load = 0x7f0a001b;
        public static final int TextView01 = 0x7f0a001a;
        public static final int button_change_language = 0x7f0a0004;
        public static final int button_maximize = 0x7f0a0022;
        public static final int button_minimize = 0x7f0a0003;
        public static final int button_options = 0x7f0a0005;
        public static final int button_options_no_input = 0x7f0a0023;
        public static final int buttons_layout = 0x7f0a0002;
        public static final int dict_info_text = 0x7f0a0013;
        public static final int input_layout = 0x7f0a0000;
        public static final int input_view = 0x7f0a0001;
        public static final int load_base_download = 0x7f0a0017;
        public static final int load_base_main = 0x7f0a0007;
        public static final int load_base_offline = 0x7f0a001c;
        public static final int load_base_offline_back = 0x7f0a001f;
        public static final int load_base_offline_buttons_layout = 0x7f0a001e;
        public static final int load_base_offline_forward = 0x7f0a0020;
        public static final int load_base_online_back = 0x7f0a0015;
        public static final int load_base_online_chose_languages = 0x7f0a0012;
        public static final int load_base_online_forward = 0x7f0a0016;
        public static final int load_base_online_ota = 0x7f0a000d;
        public static final int load_base_online_ota_buttons_layout = 0x7f0a0014;
        public static final int load_base_online_text_ota_bottom = 0x7f0a000e;
        public static final int load_base_progress_text_top = 0x7f0a0018;
        public static final int load_base_text = 0x7f0a0008;
        public static final int load_base_text_offline = 0x7f0a001d;
        public static final int onlineButtonExternal = 0x7f0a0010;
        public static final int onlineButtonInternal = 0x7f0a0011;
        public static final int progress_bar = 0x7f0a0019;
    }

    public static final class layout {
        public static final int input1 = 0x7f030000;
        public static final int load_base_dialog = 0x7f030001;
        public static final int load_base_main = 0x7f030002;
        public static final int load_base_one_dict = 0x7f030003;
        public static final int noinput = 0x7f030004;
    }

    public static final class raw {
        public static final int pprsm_zip = 0x7f050000;
    }

    public static final class string {
        public static final int DEPRECATED = 0x7f090073;
        public static final int Ui_version = 0x7f090001;
        public static final int about_name = 0x7f090061;
        public static final int add_languages_name = 0x7f090066;
        public static final int add_new_word = 0x7f090030;
        public static final int app_name = 0x7f09000a;
        public static final int arabic_digits_name = 0x7f090037;
        public static final int bk_color_picker_preference = 0x7f090077;
        public static final int buy_sn_link = 0x7f09006d;
        public static final int buy_sn_ref_name = 0x7f090072;
        public static final int check_versions_of_dictionaries = 0x7f090056;
        public static final int choose_languages_to_configuration = 0x7f090028;
        public static final int choose_languages_to_configuration_summary = 0x7f090078;
        public static final int choose_pen_color = 0x7f090036;
        public static final int comma_name = 0x7f09005f;
        public static final int configaration_languages_select = 0x7f09002b;
        public static final int copy_book_description = 0x7f090025;
        public static final int copy_book_search_letters_name = 0x7f09001d;
        public static final int copy_book_sure_reset_string = 0x7f090020;
        public static final int copy_book_variant_description = 0x7f090021;
        public static final int core_version = 0x7f090002;
        public static final int dat_file_version = 0x7f090005;
        public static final int delete_name = 0x7f090079;
        public static final int demo_dialog_title = 0x7f09006c;
        public static final int dict_downloaded = 0x7f090038;
        public static final int dict_not_downloaded = 0x7f090039;
        public static final int dictionaries_size_file_address = 0x7f090008;
        public static final int dictionaries_version = 0x7f090006;
        public static final int dictionaries_versions_file_address = 0x7f090009;
        public static final int dictionary_delete_possible = 0x7f09003b;
        public static final int dictionary_dowloaded_and_added = 0x7f09003e;
        public static final int dictionary_download_required = 0x7f09003a;
        public static final int dictionary_download_stopped = 0x7f09003f;
        public static final int dictionary_language_select = 0x7f09002a;
        public static final int disable_name = 0x7f090065;
        public static final int edit_name = 0x7f09007a;
        public static final int eng_dict_version = 0x7f090007;
        public static final int enter_serial_number = 0x7f090052;
        public static final int getting_started_name = 0x7f090070;
        public static final int hello = 0x7f090000;
        public static final int help_file = 0x7f09006b;
        public static final int help_quick_file = 0x7f09006f;
        public static final int input_language_select = 0x7f090023;
        public static final int input_method = 0x7f09000f;
        public static final int is_demo_version_value = 0x7f090003;
        public static final int languages_load_online_nothing_to_do_title = 0x7f09007d;
        public static final int languages_load_online_title = 0x7f09007c;
        public static final int languages_name = 0x7f090016;
        public static final int languages_notify_toast = 0x7f09001e;
        public static final int link_language = 0x7f09006e;
        public static final int load_title = 0x7f09007b;
        public static final int macro_languages_name = 0x7f090018;
        public static final int maximize_name = 0x7f09000d;
        public static final int menu_delete = 0x7f09002e;
        public static final int menu_edit = 0x7f09002d;
        public static final int menu_insert = 0x7f09002c;
        public static final int minimize_name = 0x7f09000c;
        public static final int no_input_name = 0x7f090069;
        public static final int no_name = 0x7f090064;
        public static final int not_enougth_space_for_data = 0x7f09003d;
        public static final int options_name = 0x7f09000e;
        public static final int our_site_url = 0x7f090051;
        public static final int pen_color_picker_preference = 0x7f090024;
        public static final int pen_width_preference = 0x7f090027;
        public static final int penreader_copybook = 0x7f090015;
        public static final int penreader_help_name = 0x7f09005b;
        public static final int penreader_load_dictionaries = 0x7f09007e;
        public static final int penreader_load_one_dictionary = 0x7f09003c;
        public static final int penreader_settings = 0x7f09000b;
        public static final int penreader_standard_link_name = 0x7f090067;
        public static final int penreader_standard_link_value = 0x7f090068;
        public static final int penreader_user_dictionary = 0x7f090029;
        public static final int please_enter_serial_number = 0x7f090053;
        public static final int point_name = 0x7f09005e;
        public static final int prompt_dialog_name = 0x7f090075;
        public static final int prompt_name = 0x7f090074;
        public static final int recognition_category = 0x7f090012;
        public static final int restore_usage_name = 0x7f09001f;
        public static final int search_letters_text = 0x7f090076;
        public static final int serial_number_is_correct = 0x7f090054;
        public static final int serial_number_is_incorrect = 0x7f090055;
        public static final int server_dict_versions_unavailable = 0x7f090059;
        public static final int shdd_not_base = 0x7f09007f;
        public static final int shdd_not_base_cancel = 0x7f09004d;
        public static final int shdd_not_base_check_dict = 0x7f09004a;
        public static final int shdd_not_base_dialog_title = 0x7f090086;
        public static final int shdd_not_base_error_connection = 0x7f090043;
        public static final int shdd_not_base_error_dialog_title = 0x7f090040;
        public static final int shdd_not_base_error_host_unresolved = 0x7f090044;
        public static final int shdd_not_base_error_timeout_connection = 0x7f090045;
        public static final int shdd_not_base_file_on_sdcard_not_found = 0x7f090082;
        public static final int shdd_not_base_next = 0x7f090080;
        public static final int shdd_not_base_offline_info1 = 0x7f090081;
        public static final int shdd_not_base_offline_info2 = 0x7f090089;
        public static final int shdd_not_base_offline_info2_1 = 0x7f090088;
        public static final int shdd_not_base_offline_info3 = 0x7f090083;
        public static final int shdd_not_base_ok = 0x7f09004b;
        public static final int shdd_not_base_online_external = 0x7f090048;
        public static final int shdd_not_base_online_internal = 0x7f090049;
        public static final int shdd_not_base_sdcard_not_found = 0x7f090087;
        public static final int shdd_not_base_text_choose = 0x7f09004e;
        public static final int shdd_not_base_text_ota_bottom = 0x7f09004c;
        public static final int shdd_not_base_text_progress_top1 = 0x7f090046;
        public static final int shdd_not_base_text_progress_top2 = 0x7f090047;
        public static final int shdd_not_base_toast_memmory_low = 0x7f090041;
        public static final int shdd_not_base_using_mobile = 0x7f090084;
        public static final int shdd_not_base_using_wifi = 0x7f090085;
        public static final int shdd_pen_reader = 0x7f090042;
        public static final int show_suggestions = 0x7f090014;
        public static final int sn_need_check_value = 0x7f090004;
        public static final int space_name = 0x7f090060;
        public static final int spec_languages_name = 0x7f090017;
        public static final int support_name = 0x7f090062;
        public static final int support_url = 0x7f090050;
        public static final int time_second_name = 0x7f090022;
        public static final int timeout_preference = 0x7f090011;
        public static final int title_pane_content = 0x7f090010;
        public static final int uninstall_name = 0x7f090071;
        public static final int update_dict_latest_version = 0x7f090058;
        public static final int update_dict_now = 0x7f09005a;
        public static final int update_dict_possible = 0x7f090057;
        public static final int use_autospace = 0x7f09006a;
        public static final int use_frequency_name = 0x7f09001c;
        public static final int use_never = 0x7f09001b;
        public static final int use_often = 0x7f090019;
        public static final int use_rarely = 0x7f09001a;
        public static final int user_dict_sure_delete_word_string = 0x7f09002f;
        public static final int visit_our_site = 0x7f09004f;
        public static final int visual_category = 0x7f090013;
        public static final int welcome_macros = 0x7f09005d;
        public static final int welcome_thank_you = 0x7f09005c;
        public static final int word_has_unappropriate_length = 0x7f090035;
        public static final int word_has_unappropriate_symbols = 0x7f090034;
        public static final int word_is_in_standard_dictionary = 0x7f090032;
        public static final int word_is_in_user_dictionary = 0x7f090031;
        public static final int word_separators = 0x7f090026;
        public static final int word_zero_length = 0x7f090033;
        public static final int yes_name = 0x7f090063;
    }

    public static final class xml {
        public static final int method = 0x7f040000;
        public static final int prefs = 0x7f040001;
        public static final int qwerty = 0x7f040002;
    }
}
