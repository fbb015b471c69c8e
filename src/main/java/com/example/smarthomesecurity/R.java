package com.example.smarthomesecurity;

public final class R {
    private R() {
    }
    public static final class color {
        private color() {
        }
        public static int accent_green = 2131099673;
        public static int accent_red = 2131099676;
        public static int app_background = 2131099679;
        public static int bg_app = 2131099684;
        public static int bg_card = 2131099685;
        public static int bg_card_pressed = 2131099686;
        public static int bg_input = 2131099687;
        public static int black = 2131099689;
        public static int card_background = 2131099698;
        public static int card_stroke = 2131099699;
        public static int danger = 2131099704;
        public static int gemini_accent = 2131099751;
        public static int gemini_bg_end = 2131099752;
        public static int gemini_bg_start = 2131099753;
        public static int gemini_primary = 2131099754;
        public static int gemini_secondary = 2131099755;
        public static int glass_panel = 2131099756;
        public static int glass_stroke = 2131099757;
        public static int glass_surface = 2131099758;
        public static int gold = 2131099759;
        public static int ic_launcher_background = 2131099762;
        public static int input_background = 2131099763;
        public static int neon_cyan = 2131100415;
        public static int neon_cyan_dim = 2131100416;
        public static int neon_green = 2131100417;
        public static int neon_red = 2131100418;
        public static int primary_blue = 2131100421;
        public static int primary_gold = 2131100424;
        public static int purple = 2131100431;
        public static int purple_200 = 2131100432;
        public static int purple_500 = 2131100433;
        public static int purple_700 = 2131100434;
        public static int shadow_start = 2131100441;
        public static int stroke_light = 2131100442;
        public static int success = 2131100443;
        public static int teal_200 = 2131100450;
        public static int teal_700 = 2131100451;
        public static int tech_bg_end = 2131100452;
        public static int tech_bg_start = 2131100453;
        public static int text_accent = 2131100454;
        public static int text_card_primary = 2131100455;
        public static int text_card_secondary = 2131100456;
        public static int text_hint = 2131100457;
        public static int text_page_subtitle = 2131100458;
        public static int text_page_title = 2131100459;
        public static int text_primary = 2131100460;
        public static int text_secondary = 2131100461;
        public static int transparent = 2131100464;
        public static int white = 2131100465;
    }
    public static final class drawable {
        private drawable() {
        }
        public static int bg_card_modern = 2131230842;
        public static int bg_gemini = 2131230843;
        public static int bg_gradient = 2131230844;
        public static int bg_input_modern = 2131230845;
        public static int bg_pill_button = 2131230846;
        public static int bg_tech = 2131230847;
        public static int btn_cyber_primary = 2131230852;
        public static int btn_gradient = 2131230853;
        public static int btn_royal = 2131230858;
        public static int card_glass = 2131230859;
        public static int circle_shape = 2131230860;
        public static int front_door_color_icon = 2131230868;
        public static int ic_hub = 2131230872;
        public static int ic_launcher_background = 2131230874;
        public static int ic_launcher_foreground = 2131230875;
        public static int ic_shield = 2131230884;
        public static int input_cyber = 2131230885;
        public static int panel_cyber = 2131230957;
        public static int shape_ring = 2131230958;
    }
    public static final class id {
        private id() {
        }
        public static int btnAddHub = 2131296354;
        public static int btnAddRemote = 2131296355;
        public static int btnAddSensor = 2131296356;
        public static int btnArm = 2131296357;
        public static int btnCancelAnim = 2131296358;
        public static int btnClose = 2131296359;
        public static int btnConnect = 2131296360;
        public static int btnDelRemotes = 2131296361;
        public static int btnDelSensors = 2131296362;
        public static int btnDevices = 2131296363;
        public static int btnDisarm = 2131296364;
        public static int btnFactoryReset = 2131296365;
        public static int btnHistory = 2131296366;
        public static int btnManualRefresh = 2131296367;
        public static int btnSaveWifi = 2131296368;
        public static int btnSettings = 2131296369;
        public static int btnStopAlarmOverlay = 2131296370;
        public static int btnStopPair = 2131296371;
        public static int btnSyncCloud = 2131296372;
        public static int cardSensor1 = 2131296377;
        public static int cardSensor2 = 2131296378;
        public static int cardSensor3 = 2131296379;
        public static int cardSensor4 = 2131296380;
        public static int cardStatusPill = 2131296381;
        public static int gridRemotes = 2131296488;
        public static int gridSensors = 2131296489;
        public static int headerBg = 2131296493;
        public static int imgDetailIcon = 2131296506;
        public static int imgHubStatus = 2131296507;
        public static int imgIcon = 2131296508;
        public static int imgLoginLogo = 2131296509;
        public static int imgMute = 2131296510;
        public static int imgPulse = 2131296511;
        public static int imgShield = 2131296512;
        public static int inpDeviceId = 2131296517;
        public static int inpPass = 2131296518;
        public static int inpSsid = 2131296519;
        public static int ivAlarmPulse = 2131296524;
        public static int ivChildBird = 2131296525;
        public static int ivMotherBird = 2131296526;
        public static int ivPulseRing = 2131296527;
        public static int ivScanner = 2131296528;
        public static int ivSuccess = 2131296529;
        public static int ivVortex = 2131296530;
        public static int layoutAlarmOverlay = 2131296535;
        public static int layoutAnimation = 2131296536;
        public static int layoutDashboard = 2131296537;
        public static int layoutDeleteAnim = 2131296538;
        public static int layoutLogin = 2131296539;
        public static int listHubs = 2131296546;
        public static int menuDevices = 2131296575;
        public static int menuLogout = 2131296576;
        public static int menuLogs = 2131296577;
        public static int menuWifi = 2131296578;
        public static int s1_edit = 2131296679;
        public static int s1_icon = 2131296680;
        public static int s1_mute = 2131296681;
        public static int s1_text = 2131296682;
        public static int s2_edit = 2131296683;
        public static int s2_icon = 2131296684;
        public static int s2_mute = 2131296685;
        public static int s2_text = 2131296686;
        public static int s3_edit = 2131296687;
        public static int s3_icon = 2131296688;
        public static int s3_mute = 2131296689;
        public static int s3_text = 2131296690;
        public static int s4_edit = 2131296691;
        public static int s4_icon = 2131296692;
        public static int s4_mute = 2131296693;
        public static int s4_text = 2131296694;
        public static int swMute = 2131296756;
        public static int tvAppTitle = 2131296803;
        public static int txtAlarmMsg = 2131296804;
        public static int txtAnimStatus = 2131296805;
        public static int txtConnectionStatus = 2131296806;
        public static int txtCounts = 2131296807;
        public static int txtCurrentId = 2131296808;
        public static int txtDeleteStatus = 2131296809;
        public static int txtDetailName = 2131296810;
        public static int txtDetailStatus = 2131296811;
        public static int txtHubId = 2131296812;
        public static int txtHubName = 2131296813;
        public static int txtLiveStatus = 2131296814;
        public static int txtLogContent = 2131296815;
        public static int txtLogs = 2131296816;
        public static int txtName = 2131296817;
        public static int txtNoHubs = 2131296818;
        public static int txtOnlineStatus = 2131296819;
        public static int txtState = 2131296820;
        public static int txtStatus = 2131296821;
        public static int txtTimer = 2131296822;
        public static int txtVideoDesc = 2131296823;
        public static int txtVideoTitle = 2131296824;
        public static int videoProgressBar = 2131296831;
        public static int videoView = 2131296832;
        public static int viewStatusLine = 2131296833;
    }
    public static final class layout {
        private layout() {
        }
        public static int activity_devices = 2131492892;
        public static int activity_history = 2131492893;
        public static int activity_hub_selection = 2131492894;
        public static int activity_main = 2131492895;
        public static int activity_sensor_detail = 2131492896;
        public static int activity_wifi_config = 2131492897;
        public static int item_hub_card = 2131492915;
        public static int item_sensor_card = 2131492916;
        public static int item_video_reel = 2131492917;
        public static int layout_settings_menu = 2131492918;
    }
    public static final class mipmap {
        private mipmap() {
        }
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }
    public static final class string {
        private string() {
        }
        public static int app_name = 2131755036;
    }
    public static final class style {
        private style() {
        }
        public static int Base_Theme_AavaazSmartHomeAlarmSystem = 2131820619;
        public static int Theme_AppCompat_Light_NoActionBar = 2131821088;
    }
    public static final class xml {
        private xml() {
        }
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
