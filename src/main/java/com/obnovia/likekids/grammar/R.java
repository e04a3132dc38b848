package com.obnovia.likekids.grammar;

public final class R {
    public static final class attr {
        public static final int debugDraw = 2130771971;
        public static final int default_brush = 2130771980;
        public static final int default_color = 2130771978;
        public static final int fill_color = 2130771979;
        public static final int horizontalSpacing = 2130771968;
        public static final int layout_horizontalSpacing = 2130771973;
        public static final int layout_newLine = 2130771972;
        public static final int layout_verticalSpacing = 2130771974;
        public static final int maxTextSize = 2130771976;
        public static final int minTextSize = 2130771975;
        public static final int orientation = 2130771970;
        public static final int ring_width = 2130771977;
        public static final int sector1brush = 2130771985;
        public static final int sector1color = 2130771984;
        public static final int sector1start = 2130771982;
        public static final int sector1width = 2130771983;
        public static final int sector2brush = 2130771989;
        public static final int sector2color = 2130771988;
        public static final int sector2start = 2130771986;
        public static final int sector2width = 2130771987;
        public static final int sector3brush = 2130771993;
        public static final int sector3color = 2130771992;
        public static final int sector3start = 2130771990;
        public static final int sector3width = 2130771991;
        public static final int sector4brush = 2130771997;
        public static final int sector4color = 2130771996;
        public static final int sector4start = 2130771994;
        public static final int sector4width = 2130771995;
        public static final int sectors = 2130771981;
        public static final int verticalSpacing = 2130771969;
    }

    public static final class color {
        public static final int abc_bg = 2131427328;
        public static final int abc_quiz_text_color = 2131427329;
        public static final int app_sale_blue_bg = 2131427330;
        public static final int app_sale_green_caption = 2131427331;
        public static final int app_sale_orange_active = 2131427332;
        public static final int app_sale_orange_bg = 2131427333;
        public static final int app_sale_orange_caption = 2131427334;
        public static final int app_sale_orange_normal = 2131427335;
        public static final int bg_color = 2131427336;
        public static final int lessons_text_na = 2131427337;
        public static final int menu_btn_delim_color = 2131427338;
        public static final int menu_btn_normal_color = 2131427339;
        public static final int menu_btn_selected_bg_color = 2131427340;
        public static final int menu_btn_selected_color = 2131427341;
        public static final int statistics_color = 2131427350;
        public static final int statistics_color_na = 2131427351;
        public static final int tab_color = 2131427352;
        public static final int tenses_text_color_default = 2131427353;
        public static final int tenses_text_color_right = 2131427354;
        public static final int tenses_text_color_wrong = 2131427355;
    }

    public static final class dimen {
        public static final int or_size = 2131296256;
        public static final int or_size_half = 2131296257;
        public static final int or_size_text = 2131296258;
    }

    public static final class drawable {
        public static final int bg_notify = 2130837585;
        public static final int border = 2130837586;
        public static final int btn_abc_shadowed = 2130837590;
        public static final int btn_erase = 2130837591;
        public static final int btn_erase_normal = 2130837592;
        public static final int btn_erase_selected = 2130837593;
        public static final int btn_error = 2130837594;
        public static final int btn_gear_normal = 2130837597;
        public static final int btn_help = 2130837599;
        public static final int btn_help_normal = 2130837600;
        public static final int btn_help_selected = 2130837601;
        public static final int btn_info_normal = 2130837603;
        public static final int btn_menu = 2130837605;
        public static final int btn_menu_text_color = 2130837606;
        public static final int btn_next = 2130837607;
        public static final int btn_next_normal = 2130837608;
        public static final int btn_next_selected = 2130837609;
        public static final int btn_ok = 2130837610;
        public static final int btn_toolbar = 2130837621;
        public static final int delim = 2130837623;
        public static final int download = 2130837624;
        public static final int flag_bg = 2130837625;
        public static final int flags = 2130837626;
        public static final int half_filled_bg = 2130837627;
        public static final int ic_launcher = 2130837628;
        public static final int ico_tenses = 2130837643;
        public static final int llk_ratingbar = 2130837655;
        public static final int round = 2130837688;
        public static final int snd_icon_off_normal = 2130837692;
        public static final int snd_icon_on_normal = 2130837693;
        public static final int star_empty = 2130837694;
        public static final int star_full = 2130837695;
        public static final int statistics_bg = 2130837696;
        public static final int tab = 2130837697;
        public static final int toolbar_bg = 2130837701;
        public static final int toolbar_button_glow = 2130837702;
        public static final int toolbar_delim_pattern = 2130837703;
        public static final int unlock_bg = 2130837704;
        public static final int unlock_book = 2130837705;
        public static final int unlock_button = 2130837706;
        public static final int unlock_button_normal = 2130837707;
        public static final int unlock_button_orange = 2130837708;
        public static final int unlock_button_pressed = 2130837709;
        public static final int vpi__tab_indicator = 2130837710;
        public static final int vpi__tab_selected_focused_holo = 2130837711;
        public static final int vpi__tab_selected_holo = 2130837712;
        public static final int vpi__tab_selected_pressed_holo = 2130837713;
        public static final int vpi__tab_unselected_focused_holo = 2130837714;
        public static final int vpi__tab_unselected_holo = 2130837715;
        public static final int vpi__tab_unselected_pressed_holo = 2130837716;
    }

    public static final class id {
        public static final int BtnChallenge = 2131493067;
        public static final int BtnContinue = 2131493066;
        public static final int BtnInfo = 2131492923;
        public static final int BtnInfoContainer = 2131492986;
        public static final int BtnPractice = 2131493065;
        public static final int BtnPrefs = 2131492925;
        public static final int MenuDelim1 = 2131493068;
        public static final int MenuDelim2 = 2131493069;
        public static final int MenuDelim3 = 2131493070;
        public static final int TBDelim1 = 2131492985;
        public static final int TBDelim2 = 2131492987;
        public static final int app_sale_flags = 2131493062;
        public static final int btn_info = 2131493038;
        public static final int btn_info_layout = 2131493037;
        public static final int btn_next = 2131492872;
        public static final int btn_next_layout = 2131493047;
        public static final int btn_next_sample = 2131493048;
        public static final int btn_undo = 2131493041;
        public static final int btn_undo_layout = 2131493040;
        public static final int buttonShow = 2131493036;
        public static final int button_get_llk = 2131493061;
        public static final int button_unlock = 2131492922;
        public static final int cbSound = 2131492988;
        public static final int cnt_line1 = 2131492876;
        public static final int cnt_line2 = 2131492879;
        public static final int cnt_line3 = 2131492882;
        public static final int cnt_line4 = 2131493044;
        public static final int horizontal = 2131492864;
        public static final int layout_unlock = 2131493064;
        public static final int lbl_notify = 2131492924;
        public static final int main_layout_tenses = 2131493022;
        public static final int pager = 2131493020;
        public static final int pager_tab_strip = 2131493021;
        public static final int progress = 2131493023;
        public static final int radioFirstPlural = 2131493031;
        public static final int radioFirstSingular = 2131493028;
        public static final int radioNegate = 2131493027;
        public static final int radioQuestion = 2131493026;
        public static final int radioSecondPlural = 2131493032;
        public static final int radioSecondSingular = 2131493029;
        public static final int radioStatement = 2131493025;
        public static final int radioThirdPlural = 2131493033;
        public static final int radioThirdSingular = 2131493030;
        public static final int spinnerTense = 2131493024;
        public static final int spinner_lang = 2131493063;
        public static final int stats = 2131492982;
        public static final int statsTable = 2131492981;
        public static final int text = 2131492910;
        public static final int textStatsCaption = 2131492980;
        public static final int text_answer = 2131493035;
        public static final int text_answer_layout = 2131493039;
        public static final int text_right_answer = 2131493042;
        public static final int text_task = 2131493034;
        public static final int text_tense = 2131493043;
        public static final int txt_view0 = 2131492877;
        public static final int txt_view1 = 2131492878;
        public static final int txt_view2 = 2131492880;
        public static final int txt_view3 = 2131492881;
        public static final int txt_view4 = 2131492883;
        public static final int txt_view5 = 2131492884;
        public static final int txt_view6 = 2131493045;
        public static final int txt_view7 = 2131493046;
        public static final int vertical = 2131492865;
        public static final int webView = 2131493049;
    }

    public static final class layout {
        public static final int grammar_lesson_list_entry = 2130903047;
        public static final int main = 2130903050;
        public static final int main_toolbar = 2130903056;
        public static final int simple_tabs = 2130903064;
        public static final int tenses = 2130903065;
        public static final int tenses_example = 2130903066;
        public static final int tenses_quiz = 2130903067;
        public static final int tenses_theory = 2130903068;
        public static final int unlock = 2130903071;
    }

    public static final class raw {
        public static final int bad = 2131099648;
        public static final int footer = 2131099649;
        public static final int good = 2131099650;
        public static final int header = 2131099651;
    }

    public static final class string {
        public static final int ChooseYourLanguage = 2131165200;
        public static final int First = 2131165217;
        public static final int GetFullCourse = 2131165218;
        public static final int GrAppSaleLLKAllMessage = 2131165220;
        public static final int GrAppSaleLLKAllTitle = 2131165221;
        public static final int GrAppSaleLLKFullCourseMessage = 2131165222;
        public static final int GrAppSaleLLKFullCourseOR = 2131165223;
        public static final int GrAppSaleLLKFullCourseTitle = 2131165224;
        public static final int GrAppSaleTensesUnlockMessage = 2131165225;
        public static final int GrAppSaleTensesUnlockTitle = 2131165226;
        public static final int Negate = 2131165292;
        public static final int Plural = 2131165298;
        public static final int Preferences = 2131165299;
        public static final int Question = 2131165309;
        public static final int Second = 2131165320;
        public static final int Singular = 2131165323;
        public static final int Statement = 2131165331;
        public static final int StrBtnChallenge = 2131165341;
        public static final int StrBtnContinue = 2131165343;
        public static final int StrBtnLessons = 2131165347;
        public static final int StrBtnPractice = 2131165350;
        public static final int StrBtnStats = 2131165351;
        public static final int StrPleaseWait = 2131165368;
        public static final int StrTenses = 2131165376;
        public static final int TTS = 2131165381;
        public static final int Third = 2131165385;
        public static final int TranslateFrom_s = 2131165386;
        public static final int app_name = 2131165394;
        public static final int de = 2131165397;
        public static final int en = 2131165398;
        public static final int es = 2131165399;
        public static final int futur1 = 2131165400;
        public static final int futur2 = 2131165401;
        public static final int futurecontinuous = 2131165402;
        public static final int futureperfect = 2131165403;
        public static final int futureperfectcontinuous = 2131165404;
        public static final int futuresimple = 2131165405;
        public static final int futuroimperfecto = 2131165406;
        public static final int futuroperfecto = 2131165407;
        public static final int grPron1P = 2131165408;
        public static final int grPron1S = 2131165409;
        public static final int grPron2P = 2131165410;
        public static final int grPron2S = 2131165411;
        public static final int grPron3P = 2131165412;
        public static final int grPron3S = 2131165413;
        public static final int grenLesson0 = 2131165443;
        public static final int grenLesson1 = 2131165444;
        public static final int grenLesson2 = 2131165445;
        public static final int grenLesson3 = 2131165446;
        public static final int gresLesson0 = 2131165447;
        public static final int gresLesson1 = 2131165448;
        public static final int gresLesson2 = 2131165449;
        public static final int gresLesson3 = 2131165450;
        public static final int gresLesson4 = 2131165451;
        public static final int gresLesson5 = 2131165452;
        public static final int gresLesson6 = 2131165453;
        public static final int gresLesson7 = 2131165454;
        public static final int it = 2131165414;
        public static final int pastcontinuous = 2131165415;
        public static final int pastperfect = 2131165416;
        public static final int pastperfectcontinuous = 2131165417;
        public static final int pastsimple = 2131165418;
        public static final int perfekt = 2131165419;
        public static final int plusquamperfekt = 2131165420;
        public static final int prasens = 2131165421;
        public static final int prateritum = 2131165422;
        public static final int presentcontinuous = 2131165423;
        public static final int presente = 2131165424;
        public static final int presentperfect = 2131165425;
        public static final int presentperfectcontinuous = 2131165426;
        public static final int presentsimple = 2131165427;
        public static final int preteritoanterior = 2131165428;
        public static final int preteritoimperfecto = 2131165429;
        public static final int preteritoperfecto = 2131165430;
        public static final int preteritopluscuamperfecto = 2131165431;
        public static final int preteritosimple = 2131165432;
        public static final int radioNegate = 2131165433;
        public static final int radioQuestion = 2131165434;
        public static final int radioStatement = 2131165435;
        public static final int ru = 2131165436;
        public static final int spinnerNumber = 2131165437;
        public static final int spinnerPerson = 2131165438;
        public static final int spinnerTense = 2131165439;
        public static final int tabExamples = 2131165440;
        public static final int tabPractice = 2131165441;
        public static final int tabTheory = 2131165442;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230737;
        public static final int AppSaleBottomHalf = 2131230720;
        public static final int AppSaleButton = 2131230721;
        public static final int AppSaleCaption = 2131230722;
        public static final int AppSaleCaptionMid = 2131230723;
        public static final int AppSaleText = 2131230724;
        public static final int AppSaleTopHalf = 2131230725;
        public static final int AppTheme = 2131230739;
        public static final int GrammarQuizWordButton = 2131230740;
        public static final int LLKMainMenuV = 2131230726;
        public static final int LLKRatingBar = 2131230727;
        public static final int LLKTensesCaptionLarge = 2131230728;
        public static final int LLKTensesCaptionMedium = 2131230729;
        public static final int LLKToolbarButtonH = 2131230730;
        public static final int LLKToolbarButtonV = 2131230731;
        public static final int LLKToolbarLayoutH = 2131230732;
        public static final int LLKToolbarLayoutV = 2131230733;
        public static final int LLKToolbarNotifyH = 2131230734;
        public static final int LLKToolbarNotifyV = 2131230735;
    }

    public static final class styleable {
        public static final int[] FlowLayout = {2130771968, 2130771969, 2130771970, 2130771971};
        public static final int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;
        public static final int FlowLayout_LayoutParams_layout_newLine = 0;
        public static final int FlowLayout_LayoutParams_layout_verticalSpacing = 2;
        public static final int[] FlowLayout_LayoutParams = {2130771972, 2130771973, 2130771974};
        public static final int FlowLayout_debugDraw = 3;
        public static final int FlowLayout_horizontalSpacing = 0;
        public static final int FlowLayout_orientation = 2;
        public static final int FlowLayout_verticalSpacing = 1;
        public static final int[] FontFitTextView = {2130771975, 2130771976};
        public static final int FontFitTextView_maxTextSize = 1;
        public static final int FontFitTextView_minTextSize = 0;
        public static final int[] PieChart = {2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996, 2130771997};
        public static final int PieChart_default_brush = 3;
        public static final int PieChart_default_color = 1;
        public static final int PieChart_fill_color = 2;
        public static final int PieChart_ring_width = 0;
        public static final int PieChart_sector1brush = 8;
        public static final int PieChart_sector1color = 7;
        public static final int PieChart_sector1start = 5;
        public static final int PieChart_sector1width = 6;
        public static final int PieChart_sector2brush = 12;
        public static final int PieChart_sector2color = 11;
        public static final int PieChart_sector2start = 9;
        public static final int PieChart_sector2width = 10;
        public static final int PieChart_sector3brush = 16;
        public static final int PieChart_sector3color = 15;
        public static final int PieChart_sector3start = 13;
        public static final int PieChart_sector3width = 14;
        public static final int PieChart_sector4brush = 20;
        public static final int PieChart_sector4color = 19;
        public static final int PieChart_sector4start = 17;
        public static final int PieChart_sector4width = 18;
        public static final int PieChart_sectors = 4;
    }

    public static final class xml {
        public static final int preferences = 2131034112;
    }
}
