package com.dalrolor.xst;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorPrimary = 2131099712;
        public static int colorPrimaryDark = 2131099713;
        public static int ime_background = 2131099784;
        public static int white = 2131099904;

        private color() {
        }
    }

    public static final class drawable {
        public static int account_collect_selector = 2131230805;
        public static int anim_loading = 2131230814;
        public static int article_collect_selector = 2131230815;
        public static int bg_58d2dd_yq = 2131230818;
        public static int bg_5bd2dd_yq50 = 2131230819;
        public static int bg_f7f7f7_yq = 2131230820;
        public static int bg_f7f7f7_yq50 = 2131230821;
        public static int bg_fedb43_5 = 2131230822;
        public static int ic_addimg = 2131230937;
        public static int ic_ai = 2131230938;
        public static int ic_back_blackright = 2131230939;
        public static int ic_bt_jb = 2131230940;
        public static int ic_circle_logo = 2131230941;
        public static int ic_close = 2131230943;
        public static int ic_dagou = 2131230944;
        public static int ic_del = 2131230945;
        public static int ic_demo = 2131230946;
        public static int ic_empty = 2131230947;
        public static int ic_gif1 = 2131230948;
        public static int ic_gif10 = 2131230949;
        public static int ic_gif11 = 2131230950;
        public static int ic_gif12 = 2131230951;
        public static int ic_gif13 = 2131230952;
        public static int ic_gif14 = 2131230953;
        public static int ic_gif15 = 2131230954;
        public static int ic_gif16 = 2131230955;
        public static int ic_gif17 = 2131230956;
        public static int ic_gif18 = 2131230957;
        public static int ic_gif19 = 2131230958;
        public static int ic_gif2 = 2131230959;
        public static int ic_gif20 = 2131230960;
        public static int ic_gif3 = 2131230961;
        public static int ic_gif4 = 2131230962;
        public static int ic_gif5 = 2131230963;
        public static int ic_gif6 = 2131230964;
        public static int ic_gif7 = 2131230965;
        public static int ic_gif8 = 2131230966;
        public static int ic_gif9 = 2131230967;
        public static int ic_line = 2131230969;
        public static int ic_login_bt = 2131230970;
        public static int ic_small_logo = 2131230975;
        public static int ic_undagou = 2131230976;
        public static int ic_widget_bg1 = 2131230977;
        public static int ic_widget_bg2 = 2131230978;
        public static int ic_widget_bg3 = 2131230979;
        public static int ic_zhanwei = 2131230980;
        public static int icon = 2131230981;
        public static int icon_article_collect = 2131230982;
        public static int icon_article_collect_sel = 2131230983;
        public static int logo = 2131230993;
        public static int push = 2131231029;
        public static int shape_bg_bottom = 2131231030;
        public static int shape_widget_text_bg = 2131231031;
        public static int splash = 2131231047;
        public static int switch_thumb = 2131231048;
        public static int switch_track = 2131231049;
        public static int widget_preview1 = 2131231063;
        public static int widget_preview2 = 2131231064;
        public static int widget_preview3 = 2131231065;
        public static int yw_1222_baichuan = 2131231066;

        private drawable() {
        }
    }

    public static final class id {
        public static int amount = 2131296358;
        public static int category = 2131296395;
        public static int datetime = 2131296453;
        public static int et_amount = 2131296533;
        public static int gif_view = 2131296563;
        public static int icon = 2131296580;
        public static int iv = 2131296599;
        public static int iv_add = 2131296600;
        public static int iv_close = 2131296601;
        public static int iv_del = 2131296602;
        public static int iv_erweima = 2131296604;
        public static int iv_float = 2131296605;
        public static int iv_type = 2131296607;
        public static int layout_picker = 2131296614;
        public static int lly_account = 2131296627;
        public static int lly_bg = 2131296628;
        public static int lly_time = 2131296629;
        public static int lly_type = 2131296630;
        public static int message = 2131296659;
        public static int notification_large_icon = 2131296705;
        public static int notification_small_icon = 2131296708;
        public static int notification_text = 2131296709;
        public static int notification_title = 2131296710;
        public static int recycler_view = 2131296756;
        public static int tv = 2131296903;
        public static int tv_account = 2131296904;
        public static int tv_add = 2131296905;
        public static int tv_ai = 2131296906;
        public static int tv_balance = 2131296908;
        public static int tv_cancel = 2131296909;
        public static int tv_complete = 2131296911;
        public static int tv_confirm = 2131296912;
        public static int tv_income = 2131296917;
        public static int tv_know = 2131296918;
        public static int tv_name = 2131296919;
        public static int tv_pay = 2131296921;
        public static int tv_selsetype = 2131296927;
        public static int tv_success = 2131296928;
        public static int tv_time = 2131296930;
        public static int tv_type = 2131296932;
        public static int v_line = 2131296960;
        public static int widget_bg_ad = 2131296982;
        public static int widget_data_layout = 2131296983;
        public static int widget_login_btn = 2131296984;
        public static int widget_month_balance = 2131296985;
        public static int widget_month_date = 2131296986;
        public static int widget_month_expense = 2131296987;
        public static int widget_month_income = 2131296988;
        public static int widget_month_layout = 2131296989;
        public static int widget_not_login_layout = 2131296990;
        public static int widget_tip_text = 2131296991;
        public static int widget_today_balance = 2131296992;
        public static int widget_today_date = 2131296993;
        public static int widget_today_expense = 2131296994;
        public static int widget_today_income = 2131296995;
        public static int widget_today_layout = 2131296996;
        public static int widget_year_balance = 2131296997;
        public static int widget_year_date = 2131296998;
        public static int widget_year_expense = 2131296999;
        public static int widget_year_income = 2131297000;
        public static int widget_year_layout = 2131297001;
        public static int wp_day = 2131297004;
        public static int wp_month = 2131297005;
        public static int wp_year = 2131297006;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_empty = 2131492909;
        public static int activity_main = 2131492911;
        public static int dialog_account = 2131492978;
        public static int dialog_loading = 2131492979;
        public static int dialog_time = 2131492980;
        public static int float_layout = 2131492981;
        public static int item_account = 2131492993;
        public static int item_book_type = 2131492994;
        public static int mfr_message_layout = 2131493009;
        public static int notification_view = 2131493045;
        public static int popupview_booktype = 2131493046;
        public static int popupview_detection = 2131493047;
        public static int popupview_fail = 2131493048;
        public static int popupview_success = 2131493049;
        public static int popupview_test = 2131493050;
        public static int widget_layout1 = 2131493079;
        public static int widget_layout2 = 2131493080;
        public static int widget_layout3 = 2131493081;

        private layout() {
        }
    }

    public static final class raw {
        public static int umeng_push_notification_default_sound = 2131755009;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820633;

        private string() {
        }
    }

    public static final class style {
        public static int DCloudActivityTheme = 2131886317;
        public static int MyTextViewStyle = 2131886337;
        public static int MyTranslucentTheme = 2131886338;
        public static int NoAnimation = 2131886339;
        public static int SplashAppTheme = 2131886398;
        public static int Theme_AppCompat_NoActionBar_Transparent = 2131886516;
        public static int baseDialog = 2131886832;
        public static int dialog_translucent = 2131886835;

        private style() {
        }
    }

    public static final class xml {
        public static int app_widget_info1 = 2132017152;
        public static int app_widget_info2 = 2132017153;
        public static int app_widget_info3 = 2132017154;
        public static int file_paths = 2132017157;
        public static int network_security_config = 2132017158;

        private xml() {
        }
    }
}
