package com.galralia.meituhai;

public final class R {

    private R() {}

    public static final class anim {

        private anim() {}

        public static int slide_in_right = 2130772012;

        public static int slide_out_right = 2130772013;
    }

    public static final class color {

        private color() {}

        public static int accent = 2131099673;

        public static int accent_orange = 2131099676;

        public static int accent_purple = 2131099677;

        public static int black = 2131099684;

        public static int bottom_bar_bg = 2131099685;

        public static int bottom_nav_color = 2131099686;

        public static int card_bg = 2131099697;

        public static int danger = 2131099704;

        public static int divider = 2131099747;

        public static int divider_light = 2131099748;

        public static int ic_launcher_background = 2131099762;

        public static int login_background = 2131099763;

        public static int login_divider = 2131099764;

        public static int login_hint_color = 2131099765;

        public static int login_input_background = 2131099766;

        public static int login_input_stroke = 2131099767;

        public static int login_link_color = 2131099768;

        public static int login_primary = 2131099769;

        public static int login_primary_dark = 2131099770;

        public static int login_text_primary = 2131099771;

        public static int login_text_secondary = 2131099772;

        public static int normal_tag_bg = 2131100613;

        public static int normal_tag_text = 2131100614;

        public static int page_bg = 2131100618;

        public static int recharge_bg = 2131100627;

        public static int search_bar_bg = 2131100630;

        public static int search_bar_bg_home = 2131100631;

        public static int tab_unselected = 2131100642;

        public static int text_hint = 2131100643;

        public static int text_label = 2131100644;

        public static int text_price = 2131100645;

        public static int text_primary = 2131100646;

        public static int text_secondary = 2131100647;

        public static int vip_tag_bg = 2131100650;

        public static int vip_tag_text = 2131100651;

        public static int white = 2131100652;
    }

    public static final class drawable {

        private drawable() {}

        public static int bg_avatar = 2131230842;

        public static int bg_bottom_sheet = 2131230843;

        public static int bg_button_danger = 2131230844;

        public static int bg_button_outline = 2131230845;

        public static int bg_button_primary = 2131230846;

        public static int bg_coupon_btn = 2131230847;

        public static int bg_coupon_btn_disabled = 2131230848;

        public static int bg_coupon_dialog = 2131230849;

        public static int bg_coupon_item = 2131230850;

        public static int bg_default_tag = 2131230851;

        public static int bg_dialog_rounded = 2131230852;

        public static int bg_fullscreen_btn = 2131230853;

        public static int bg_menu_item = 2131230854;

        public static int bg_notice_bar = 2131230855;

        public static int bg_pay_method_normal = 2131230856;

        public static int bg_pay_method_selected = 2131230857;

        public static int bg_search_bar = 2131230858;

        public static int bg_search_bar_home = 2131230859;

        public static int bg_social_btn = 2131230860;

        public static int bg_vip_card_normal = 2131230861;

        public static int bg_vip_card_selected = 2131230862;

        public static int ic_album = 2131230957;

        public static int ic_arrow_left = 2131230959;

        public static int ic_arrow_right = 2131230960;

        public static int ic_avatar = 2131230961;

        public static int ic_back = 2131230962;

        public static int ic_category = 2131230969;

        public static int ic_check = 2131230970;

        public static int ic_collection = 2131230973;

        public static int ic_collection_border = 2131230974;

        public static int ic_coupon = 2131230975;

        public static int ic_coupon_ticket = 2131230976;

        public static int ic_diamond = 2131230977;

        public static int ic_display = 2131230978;

        public static int ic_empty_collect = 2131230979;

        public static int ic_eye = 2131230982;

        public static int ic_favorite = 2131230983;

        public static int ic_fullscreen = 2131230984;

        public static int ic_heart = 2131230985;

        public static int ic_heart_border = 2131230986;

        public static int ic_home = 2131230987;

        public static int ic_hot = 2131230988;

        public static int ic_launcher_background = 2131230990;

        public static int ic_launcher_foreground = 2131230991;

        public static int ic_lock = 2131230992;

        public static int ic_more_vert = 2131230996;

        public static int ic_more_vert_white = 2131230997;

        public static int ic_play = 2131231003;

        public static int ic_profile = 2131231004;

        public static int ic_qq = 2131231005;

        public static int ic_recommend = 2131231006;

        public static int ic_refresh = 2131231007;

        public static int ic_search = 2131231008;

        public static int ic_settings = 2131231010;

        public static int ic_trash = 2131231011;

        public static int ic_verification_code = 2131231012;

        public static int ic_video = 2131231013;

        public static int ic_vip = 2131231014;

        public static int ic_wechat = 2131231015;

        public static int ic_wechat_pay = 2131231016;

        public static int ic_weibo = 2131231017;

        public static int placeholder_album = 2131231150;
    }

    public static final class id {

        private id() {}

        public static int banner_container = 2131361886;

        public static int banner_dots = 2131361887;

        public static int banner_pager = 2131361888;

        public static int bottom_navigation = 2131361897;

        public static int breadcrumb_container = 2131361902;

        public static int breadcrumb_scroll = 2131361903;

        public static int btnChangePassword = 2131361904;

        public static int btnClose = 2131361905;

        public static int btnCollect = 2131361906;

        public static int btnConfirm = 2131361907;

        public static int btnLogin = 2131361908;

        public static int btnMinus = 2131361909;

        public static int btnPlus = 2131361910;

        public static int btnQQLogin = 2131361911;

        public static int btnRegister = 2131361912;

        public static int btnReset = 2131361913;

        public static int btnSendCode = 2131361914;

        public static int btnSendDiamond = 2131361915;

        public static int btnSubmit = 2131361916;

        public static int btnUpgradeVip = 2131361917;

        public static int btnWechatLogin = 2131361918;

        public static int btn_action = 2131361919;

        public static int btn_add = 2131361920;

        public static int btn_back = 2131361921;

        public static int btn_cancel = 2131361923;

        public static int btn_change_password = 2131361924;

        public static int btn_choose_photo = 2131361925;

        public static int btn_clear_all = 2131361926;

        public static int btn_clear_cache = 2131361927;

        public static int btn_close = 2131361928;

        public static int btn_coupon_center = 2131361929;

        public static int btn_delete_recent = 2131361930;

        public static int btn_display = 2131361931;

        public static int btn_done = 2131361932;

        public static int btn_go_coupon_center = 2131361933;

        public static int btn_join_vip = 2131361934;

        public static int btn_join_vip_bar = 2131361935;

        public static int btn_logout = 2131361936;

        public static int btn_my_coupon = 2131361937;

        public static int btn_not_use = 2131361938;

        public static int btn_profile = 2131361939;

        public static int btn_receive = 2131361940;

        public static int btn_recharge_now = 2131361941;

        public static int btn_save = 2131361942;

        public static int btn_save_image = 2131361943;

        public static int btn_search = 2131361944;

        public static int btn_subscribe = 2131361945;

        public static int btn_subscribe_bar = 2131361946;

        public static int btn_take_photo = 2131361947;

        public static int btn_upgrade_vip = 2131361949;

        public static int cardForm = 2131361955;

        public static int cardModelInfo = 2131361956;

        public static int commentListContainer = 2131361977;

        public static int commentSection = 2131361978;

        public static int coupon_container = 2131361990;

        public static int coupon_row = 2131361991;

        public static int crop_overlay = 2131361993;

        public static int discount_row = 2131362018;

        public static int divider = 2131362020;

        public static int empty_view = 2131362039;

        public static int etCaptcha = 2131362047;

        public static int etCode = 2131362048;

        public static int etComment = 2131362049;

        public static int etConfirmPassword = 2131362050;

        public static int etEmail = 2131362051;

        public static int etNewPassword = 2131362052;

        public static int etOldPassword = 2131362053;

        public static int etPassword = 2131362054;

        public static int etRingNum = 2131362055;

        public static int et_consignee = 2131362056;

        public static int et_detail = 2131362057;

        public static int et_phone = 2131362058;

        public static int et_region = 2131362059;

        public static int et_search = 2131362060;

        public static int footerIndicator = 2131362130;

        public static int fragmentContainer = 2131362132;

        public static int fragment_container = 2131362133;

        public static int fullscreenPlayerView = 2131362136;

        public static int fullscreen_root = 2131362138;

        public static int guardRankRoot = 2131362147;

        public static int indicator = 2131362167;

        public static int ivAvatar = 2131362175;

        public static int ivCaptcha = 2131362176;

        public static int ivFullscreen = 2131362177;

        public static int ivLock = 2131362178;

        public static int ivLogo = 2131362179;

        public static int ivModelAvatar = 2131362180;

        public static int ivPicture = 2131362181;

        public static int ivPlayButton = 2131362182;

        public static int ivPlayIcon = 2131362183;

        public static int ivPoster = 2131362184;

        public static int ivVideoCover = 2131362185;

        public static int iv_avatar = 2131362186;

        public static int iv_check = 2131362187;

        public static int iv_check_dark = 2131362188;

        public static int iv_check_light = 2131362189;

        public static int iv_check_system = 2131362190;

        public static int iv_exit = 2131362192;

        public static int iv_user_info_arrow = 2131362194;

        public static int layoutCaptcha = 2131362199;

        public static int layoutFans = 2131362200;

        public static int layoutHeight = 2131362201;

        public static int layoutJob = 2131362202;

        public static int layoutLogin = 2131362203;

        public static int layoutNonVip = 2131362204;

        public static int layoutRegister = 2131362205;

        public static int layoutRequirements = 2131362206;

        public static int layoutSocialButtons = 2131362207;

        public static int layoutSocialDivider = 2131362208;

        public static int layoutVerification = 2131362209;

        public static int layout_address = 2131362210;

        public static int layout_alipay = 2131362211;

        public static int layout_avatar = 2131362212;

        public static int layout_coin_balance = 2131362213;

        public static int layout_empty = 2131362214;

        public static int layout_hot = 2131362215;

        public static int layout_nickname = 2131362216;

        public static int layout_recent = 2131362217;

        public static int layout_sex = 2131362218;

        public static int layout_user_info = 2131362219;

        public static int layout_wechat_pay = 2131362220;

        public static int left_amount = 2131362223;

        public static int main = 2131362232;

        public static int menu_collection = 2131362261;

        public static int menu_more = 2131362262;

        public static int menu_my_coupon = 2131362263;

        public static int menu_recharge = 2131362264;

        public static int menu_refresh = 2131362265;

        public static int menu_settings = 2131362266;

        public static int menu_subscribe = 2131362267;

        public static int nav_album = 2131362305;

        public static int nav_home = 2131362306;

        public static int nav_profile = 2131362307;

        public static int nav_recommend = 2131362308;

        public static int nav_video = 2131362309;

        public static int notice_bar = 2131362328;

        public static int option_dark = 2131362355;

        public static int option_follow_system = 2131362356;

        public static int option_light = 2131362357;

        public static int overlayMore = 2131362361;

        public static int photoView = 2131362374;

        public static int photo_view = 2131362375;

        public static int plans_container = 2131362377;

        public static int playerContainer = 2131362378;

        public static int playerView = 2131362379;

        public static int price_detail_container = 2131362384;

        public static int progressBar = 2131362385;

        public static int pullToRefreshLayout = 2131362389;

        public static int rankListContainer = 2131362391;

        public static int recyclerView = 2131362394;

        public static int refreshHeader = 2131362395;

        public static int rvAlbums = 2131362405;

        public static int rvPictures = 2131362406;

        public static int rv_address = 2131362407;

        public static int rv_albums = 2131362408;

        public static int rv_coupons = 2131362409;

        public static int rv_home = 2131362410;

        public static int rv_hot = 2131362411;

        public static int rv_list = 2131362412;

        public static int rv_models = 2131362413;

        public static int rv_recent = 2131362414;

        public static int rv_region = 2131362415;

        public static int rv_videos = 2131362416;

        public static int scrollContent = 2131362423;

        public static int scroll_results = 2131362427;

        public static int search_bar = 2131362430;

        public static int section_albums = 2131362439;

        public static int section_models = 2131362440;

        public static int section_videos = 2131362441;

        public static int subscribe_bar = 2131362485;

        public static int switch_default = 2131362488;

        public static int tabLayout = 2131362489;

        public static int tab_expired = 2131362491;

        public static int tab_indicator = 2131362492;

        public static int tab_layout = 2131362493;

        public static int tab_unused = 2131362494;

        public static int tab_used = 2131362495;

        public static int tilCaptcha = 2131362528;

        public static int tilCode = 2131362529;

        public static int tilConfirmPassword = 2131362530;

        public static int tilEmail = 2131362531;

        public static int tilNewPassword = 2131362532;

        public static int tilOldPassword = 2131362533;

        public static int tilPassword = 2131362534;

        public static int til_consignee = 2131362535;

        public static int til_detail = 2131362536;

        public static int til_phone = 2131362537;

        public static int til_region = 2131362538;

        public static int toolbar = 2131362544;

        public static int toolbarOverlay = 2131362545;

        public static int top_bar = 2131362548;

        public static int tvAppName = 2131362562;

        public static int tvBackLogin = 2131362563;

        public static int tvCharCount = 2131362564;

        public static int tvContent = 2131362565;

        public static int tvDiamonds = 2131362566;

        public static int tvEmptyComment = 2131362567;

        public static int tvFooterHint = 2131362568;

        public static int tvForgotPassword = 2131362569;

        public static int tvGuardHint = 2131362570;

        public static int tvHint = 2131362571;

        public static int tvImageIndex = 2131362572;

        public static int tvKela = 2131362573;

        public static int tvLevel = 2131362574;

        public static int tvLevelTag = 2131362575;

        public static int tvLoadMore = 2131362576;

        public static int tvLogin = 2131362577;

        public static int tvLoginTip = 2131362578;

        public static int tvModelFans = 2131362579;

        public static int tvModelHeight = 2131362580;

        public static int tvModelJob = 2131362581;

        public static int tvModelName = 2131362582;

        public static int tvMoreCount = 2131362583;

        public static int tvName = 2131362584;

        public static int tvRank = 2131362585;

        public static int tvRegister = 2131362586;

        public static int tvSeeMore = 2131362587;

        public static int tvSubtitle = 2131362588;

        public static int tvTime = 2131362589;

        public static int tvTitle = 2131362590;

        public static int tvTotalCost = 2131362591;

        public static int tvVideoTitle = 2131362592;

        public static int tvVideoViews = 2131362593;

        public static int tvViewRank = 2131362594;

        public static int tvViews = 2131362595;

        public static int tvVipTag = 2131362596;

        public static int tvWelcome = 2131362597;

        public static int tv_account = 2131362598;

        public static int tv_address = 2131362599;

        public static int tv_address_detail = 2131362600;

        public static int tv_address_label = 2131362601;

        public static int tv_arrow = 2131362602;

        public static int tv_cache_size = 2131362603;

        public static int tv_coin_balance = 2131362604;

        public static int tv_consignee = 2131362605;

        public static int tv_coupon = 2131362606;

        public static int tv_coupon_label = 2131362607;

        public static int tv_coupon_name = 2131362608;

        public static int tv_current_mode = 2131362609;

        public static int tv_default_tag = 2131362610;

        public static int tv_discount = 2131362611;

        public static int tv_discount_label = 2131362612;

        public static int tv_empty = 2131362613;

        public static int tv_empty_hint = 2131362614;

        public static int tv_expire = 2131362615;

        public static int tv_expire_info = 2131362616;

        public static int tv_expire_time = 2131362617;

        public static int tv_final_price = 2131362618;

        public static int tv_info = 2131362620;

        public static int tv_member_type = 2131362621;

        public static int tv_min_amount = 2131362622;

        public static int tv_money = 2131362623;

        public static int tv_name = 2131362624;

        public static int tv_nickname = 2131362625;

        public static int tv_no_more = 2131362626;

        public static int tv_notice_title = 2131362627;

        public static int tv_original_price = 2131362628;

        public static int tv_phone = 2131362629;

        public static int tv_price = 2131362630;

        public static int tv_price_bar = 2131362631;

        public static int tv_refresh_time = 2131362632;

        public static int tv_remain = 2131362633;

        public static int tv_section_title = 2131362634;

        public static int tv_sex = 2131362635;

        public static int tv_title = 2131362636;

        public static int tv_upgrade_hint = 2131362638;

        public static int tv_vip_expire = 2131362639;

        public static int tv_vip_hint = 2131362640;

        public static int tv_vip_level = 2131362641;

        public static int upgrade_bar = 2131362646;

        public static int user_info_container = 2131362648;

        public static int viewPager = 2131362652;

        public static int vipOverlay = 2131362661;
    }

    public static final class layout {

        private layout() {}

        public static int activity_address_edit = 2131558428;

        public static int activity_address_list = 2131558429;

        public static int activity_album_detail = 2131558430;

        public static int activity_avatar_preview = 2131558431;

        public static int activity_change_password = 2131558432;

        public static int activity_collect = 2131558433;

        public static int activity_coupon_center = 2131558434;

        public static int activity_diamond_rank = 2131558435;

        public static int activity_display_settings = 2131558436;

        public static int activity_forgot_password = 2131558437;

        public static int activity_guard_rank_detail = 2131558438;

        public static int activity_image_crop = 2131558439;

        public static int activity_image_viewer = 2131558440;

        public static int activity_login = 2131558441;

        public static int activity_main = 2131558442;

        public static int activity_model_albums = 2131558443;

        public static int activity_model_detail = 2131558444;

        public static int activity_my_coupon = 2131558445;

        public static int activity_profile_edit = 2131558446;

        public static int activity_recharge = 2131558447;

        public static int activity_register = 2131558448;

        public static int activity_search = 2131558449;

        public static int activity_settings = 2131558450;

        public static int activity_splash = 2131558451;

        public static int activity_subscribe = 2131558452;

        public static int activity_video_detail = 2131558453;

        public static int bottom_sheet_avatar_actions = 2131558454;

        public static int custom_player_control_view = 2131558456;

        public static int dialog_coupon = 2131558472;

        public static int dialog_coupon_select = 2131558473;

        public static int dialog_fullscreen_player = 2131558474;

        public static int dialog_region_picker = 2131558475;

        public static int dialog_send_diamond = 2131558476;

        public static int fragment_category = 2131558487;

        public static int fragment_home = 2131558488;

        public static int fragment_hot = 2131558489;

        public static int fragment_member = 2131558490;

        public static int fragment_profile = 2131558491;

        public static int fragment_recommend = 2131558492;

        public static int fragment_video = 2131558493;

        public static int item_address = 2131558496;

        public static int item_album = 2131558497;

        public static int item_comment = 2131558498;

        public static int item_comment_section = 2131558499;

        public static int item_coupon = 2131558500;

        public static int item_coupon_dialog = 2131558501;

        public static int item_coupon_select = 2131558502;

        public static int item_diamond_rank = 2131558503;

        public static int item_guard_rank = 2131558504;

        public static int item_home_header = 2131558505;

        public static int item_image_viewer = 2131558506;

        public static int item_loading_footer = 2131558507;

        public static int item_model = 2131558508;

        public static int item_model_header = 2131558509;

        public static int item_picture_grid = 2131558510;

        public static int item_region = 2131558511;

        public static int item_user_coupon = 2131558512;

        public static int item_video = 2131558513;

        public static int item_viewer_vip_placeholder = 2131558514;

        public static int layout_comment_section = 2131558515;
    }

    public static final class menu {

        private menu() {}

        public static int bottom_nav_menu = 2131689472;

        public static int menu_avatar_preview = 2131689473;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131755008;

        public static int ic_launcher_foreground = 2131755009;

        public static int ic_launcher_round = 2131755010;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131886111;
    }

    public static final class style {

        private style() {}

        public static int Base_Theme_Meituhaiandroid = 2131951743;

        public static int CircleImageView = 2131951919;

        public static int RoundedDialog = 2131952003;

        public static int TabTextStyle = 2131952158;

        public static int Theme_Dialog = 2131952667;

        public static int Theme_Meituhaiandroid = 2131952505;
    }

    public static final class xml {

        private xml() {}

        public static int backup_rules = 2132082688;

        public static int data_extraction_rules = 2132082689;

        public static int file_paths = 2132082690;
    }
}
