/*
 * Holds the app's shared constants: link and mode codes, intent actions and extras,
 * SharedPreferences keys, fragment and back-stack tags, GNSS system bit flags and display colours,
 * plus a few GNSS helpers. The static helpers getbitu and getbits read most-significant-bit-first
 * fields from a byte array, ecef2pos turns Earth-centred X/Y/Z into latitude, longitude and
 * height, and the getSystem* methods map a system flag or a GNSSData.GNSSSystem id to a name or
 * colour. GTime pairs whole seconds with a fraction, and the private time helpers move it between
 * Unix-based seconds and GPS or BeiDou week and second-of-week. Several string constants share a
 * value, so they address the same extra, key or tag.
 */
package com.dravenix.rtk.bridge;

import android.graphics.Color;

public class Constants {
    /**
     * Link type codes 0 to 3; PREFS_LINK_TYPE is the preference key defined in this class for
     * storing one of them.
     */
    static final int LINK_TYPE_USB = 0;
    static final int LINK_TYPE_BLE = 1;
    static final int LINK_TYPE_TCP = 2;
    static final int LINK_TYPE_INTERNAL = 3;
    
    /**
     * Receiver role codes: 0 for rover, 1 for base.
     */
    static final int MODE_Rover = 0;
    static final int MODE_Base = 1;

    /**
     * Ten sentence identifiers; all but "GNTXT" are bare three-letter types without a talker
     * prefix.
     */
    static final String[] NMEA_SENTENCE_SUPPORTED = {
            "GGA",
            "GLL",
            "GSA",
            "GSV",
            "RMC",
            "VTG",
            "ZDA",
            "GST",
            "GNS",
            "GNTXT"
    };

    /**
     * Eleven RTCM message numbers; the trailing comma after the last entry is legal in a Java
     * array initializer.
     */
    static final int[] RTCM_MESSAGE_SUPPORTED = {
            1005, // reference station
            1019, // GPS Ephemerides
            1020, // GLONASS Ephemerides
            1042, // BeiDou Satellite Ephemeris Data
            1044, // QZSS Ephemerides
            1046, // GALILIEO Satellite Ephemeris data
            1077, // GPS MSM
            1087, // GLONASS MSM
            1097, // GALILIEO MSM
            1117, // QZSS MSM
            1127, // BeiDou MSM
    };

    // Intent actions and extras
    static final String INTENT_ACTION_CONNECT = "com.dravenix.rtk.bridge.Connect";
    /**
     * All action strings share the package-name prefix, which keeps them distinct from other apps'
     * actions in broadcasts and intents.
     */
    static final String INTENT_ACTION_DISCONNECT = "com.dravenix.rtk.bridge.Disconnect";
    static final String INTENT_ACTION_GRANT_USB = "com.dravenix.rtk.bridge.GRANT_USB";
    static final String INTENT_CLASS_MAIN_ACTIVITY = "com.dravenix.rtk.bridge.MainActivity";
    static final String ACTION_RECEIVE_NMEA_DATA = "com.dravenix.rtk.bridge.NMEADATA";
    static final String ACTION_SEND_COMMAND = "com.dravenix.rtk.bridge.SEND_COMMAND";
    static final String ACTION_SAVE_LOG = "com.dravenix.rtk.bridge.SAVE_LOG";
    static final String ACTION_MOCK_LOCATION_START = "com.dravenix.rtk.bridge.MOCK_LOCATION_START";
    static final String ACTION_MOCK_LOCATION_STOP = "com.dravenix.rtk.bridge.MOCK_LOCATION_STOP";
    static final String ACTION_MOCK_LOCATION_UPDATE = "com.dravenix.rtk.bridge.MOCK_LOCATION_UPDATE";
    static final String ACTION_NTRIP_CONNECT = "com.dravenix.rtk.bridge.NTRIP_CONNECT";
    static final String ACTION_NTRIP_DISCONNECT = "com.dravenix.rtk.bridge.NTRIP_DISCONNECT";
    static final String ACTION_NTRIP_SERVER_CONNECT = "com.dravenix.rtk.bridge.NTRIP_SERVER_CONNECT";
    static final String ACTION_NTRIP_SERVER_DISCONNECT = "com.dravenix.rtk.bridge.NTRIP_SERVER_DISCONNECT";
    static final String ACTION_PPP_START = "com.dravenix.rtk.bridge.PPP_START";
    static final String ACTION_PPP_STOP = "com.dravenix.rtk.bridge.PPP_STOP";
    static final String ACTION_TCP_SERVER_START = "com.dravenix.rtk.bridge.TCP_SERVER_START";
    static final String ACTION_TCP_SERVER_STOP = "com.dravenix.rtk.bridge.TCP_SERVER_STOP";
    static final String ACTION_TCP_SERVER_PORT_UPDATE = "com.dravenix.rtk.bridge.TCP_SERVER_PORT_UPDATE";
    /**
     * Extra keys are short bare strings, unlike the NTRIP and TCP broadcast extras further down,
     * which carry the full package prefix.
     */
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_NMEA_DATA = "nmea_data";
    static final String EXTRA_RAW_LOG_FORCE_REFRESH = "raw_log_force_refresh";
    static final String EXTRA_SAVE_LOG_ENABLED = "save_log_enabled";
    static final String EXTRA_SAVE_LOG_PATH = "save_log_path";
    static final String EXTRA_TCP_SERVER_PORT = "tcp_server_port";

    // Location extras keys
    static final String KEY_EXTRA_ACCURACY_ESTIMATED = "AccuracyEstimated";
    /**
     * Keys for values stored as location extras; "satellites_viewed" and "satellitesViewed"-style
     * spellings differ, so the snake_case and camelCase keys never collide.
     */
    static final String KEY_EXTRA_AGE = "age";
    static final String KEY_EXTRA_ALTITUDE_ERROR = "altitude_error";
    static final String KEY_EXTRA_BEARING = "bearing";
    static final String KEY_EXTRA_COURSE = "course";
    static final String KEY_EXTRA_DIFF_AGE = "diffAge";
    static final String KEY_EXTRA_DIFF_RATIO = "diffRatio";
    static final String KEY_EXTRA_DIFF_STATUS = "diffStatus";
    static final String KEY_EXTRA_GDOP = "gdop";
    static final String KEY_EXTRA_HDOP = "hdop";
    static final String KEY_EXTRA_HORIZONTAL_ERROR = "horizontal_error";
    static final String KEY_EXTRA_HRMS = "hrms";
    static final String KEY_EXTRA_LATITUDE_ERROR = "latitude_error";
    static final String KEY_EXTRA_LONGITUDE_ERROR = "longitude_error";
    static final String KEY_EXTRA_MOCK_PROVIDER = "mockProvider";
    static final String KEY_EXTRA_PDOP = "pdop";
    static final String KEY_EXTRA_RECEIVER_MODEL = "receiverModel";
    static final String KEY_EXTRA_RTK_QUALITY = "rtk_quality";
    static final String KEY_EXTRA_SATELLITES = "satellites";
    static final String KEY_EXTRA_SATELLITES_AZM = "satellitesAzm";
    static final String KEY_EXTRA_SATELLITES_ELV = "satellitesElv";
    static final String KEY_EXTRA_SATELLITES_ID = "satellitesId";
    static final String KEY_EXTRA_SATELLITES_SNR = "satellitesSnr";
    static final String KEY_EXTRA_SATELLITES_USE = "satellitesUse";
    static final String KEY_EXTRA_SATELLITES_USED = "satellitesUsed";
    static final String KEY_EXTRA_SATELLITES_VIEW = "satellitesView";
    static final String KEY_EXTRA_SATELLITES_VIEWED = "satellites_viewed";
    static final String KEY_EXTRA_SPEED = "speed";
    static final String KEY_EXTRA_UTC_TIME = "utcTime";
    static final String KEY_EXTRA_VDOP = "vdop";
    static final String KEY_EXTRA_VRMS = "vrms";

    /**
     * Differs from NOTIFICATION_CHANNEL_ID only in letter case, so the two are distinct strings
     * and not interchangeable.
     */
    static final String NOTIFICATION_CHANNEL = "com.dravenix.rtk.bridge.Channel";
    public static final String NOTIFICATION_CHANNEL_ID = "com.dravenix.rtk.bridge.channel";
    public static final int NOTIFICATION_ID = 1;
    /**
     * Request codes 1001 and 1002 differ from each other and from NOTIFICATION_ID 1.
     */
    static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;
    static final int USB_PERMISSION_REQUEST_CODE = 1002;

    /**
     * Name of the SharedPreferences file that all PREFS_* keys below are read from and written to.
     */
    static final String PREFS_NAME = "RTKBridgePrefs";
    // USB Configuration keys
    static final String PREFS_SELECTED_PORT = "selected_port";
    static final String PREFS_SELECTED_DEVICE_ID = "selected_device_id";
    static final String PREFS_DUAL_SERIAL_ENABLED = "dual_serial_enabled";
    static final String PREFS_BAUD_RATE = "baud_rate";
    static final String PREFS_DATA_BITS = "data_bits";
    static final String PREFS_STOP_BITS = "stop_bits";
    static final String PREFS_PARITY = "parity";
    
    // BLE Configuration keys
    static final String PREFS_SELECTED_BLE_ADDRESS = "selected_ble_address";
    static final String PREFS_SELECTED_BLE_NAME = "selected_ble_name";
    static final String PREFS_AUTO_SELECT_BLE = "auto_select_ble";
    static final String PREFS_BLE_DEVICE_CACHE = "ble_device_cache";
    static final String PREFS_LAST_CONNECTED_BLE_ADDRESS = "last_connected_ble_address";
    static final String PREFS_BLE_CMD_DELAY_MS = "ble_cmd_delay_ms";
    static final String PREFS_BLE_CMD_RETRY_COUNT = "ble_cmd_retry_count";
    /**
     * Defaults paired with the two keys above: 500 ms between BLE commands and one retry.
     */
    static final int DEFAULT_BLE_CMD_DELAY_MS = 500;
    static final int DEFAULT_BLE_CMD_RETRY_COUNT = 1;
    
    // NTRIP Configuration keys
    static final String PREFS_NTRIP_HOST_SELECTED = "ntrip_host_selected";
    static final String PREFS_NTRIP_PORT_SELECTED = "ntrip_port_selected";
    static final String PREFS_NTRIP_MOUNT_SELECTED = "ntrip_mount_selected";
    static final String PREFS_NTRIP_USERNAME_SELECTED = "ntrip_username_selected";
    static final String PREFS_NTRIP_PASSWORD_SELECTED = "ntrip_password_selected";
    static final String PREFS_NTRIP_PROFILE_NAME_SELECTED = "ntrip_profile_name_selected";
    static final String PREFS_NTRIP_SELECTED_INDEX = "ntrip_selected_index";
    /**
     * Key prefixes that end with an underscore, ready for a suffix to be appended to form a full
     * key.
     */
    static final String PREFS_NTRIP_HOST_PREFIX = "ntrip_host_";
    static final String PREFS_NTRIP_PORT_PREFIX = "ntrip_port_";
    static final String PREFS_NTRIP_MOUNT_PREFIX = "ntrip_mount_";
    static final String PREFS_NTRIP_USERNAME_PREFIX = "ntrip_username_";
    static final String PREFS_NTRIP_PASSWORD_PREFIX = "ntrip_password_";
    
    // NTRIP client profile list
    static final String PREFS_NTRIP_CLIENT_COUNT = "ntrip_client_count";
    static final String PREFS_NTRIP_CLIENT_SELECTED_INDEX = "ntrip_client_selected_index";
    /**
     * Client profile list keys: a count, the selected index, and a per-profile key prefix.
     */
    static final String PREFS_NTRIP_CLIENT_CONFIG_PREFIX = "ntrip_client_config_";
    
    // NTRIP connection keys
    static final String PREFS_NTRIP_COUNT = "ntrip_connection_count";
    static final String PREFS_NTRIP_STATUS = "ntrip_status";
    static final String PREFS_NTRIP_CONFIG_SELECTED = "ntrip_config_selected";
    static final String PREFS_NTRIP_CONFIG_PREFIX = "ntrip_config_";
    
    // NTRIP Mode key
    static final String PREFS_NTRIP_MODE = "ntrip_mode";
    /**
     * Public, unlike most preference keys here, so code outside the package can read it.
     */
    public static final String PREFS_FOR_PPP_RAW = "for_ppp_raw";

    // NTRIP mode constants
    public static final int NTRIP_MODE_CLIENT = 0;
    /**
     * Mode codes stored under PREFS_NTRIP_MODE: 0 for client, 1 for server.
     */
    public static final int NTRIP_MODE_SERVER = 1;
    
    // NTRIP Server list
    static final String PREFS_NTRIP_SERVER_COUNT = "ntrip_server_count";
    static final String PREFS_NTRIP_SERVER_SELECTED_INDEX = "ntrip_server_selected_index";
    static final String PREFS_NTRIP_SERVER_CONFIG_PREFIX = "ntrip_server_config_";
    // Active NTRIP Server fields
    static final String PREFS_NTRIP_SERVER_CONFIG_SELECTED = "ntrip_server_config_selected";
    static final String PREFS_NTRIP_SERVER_PROFILE_NAME_SELECTED = "ntrip_server_profile_name_selected";
    static final String PREFS_NTRIP_SERVER_HOST_SELECTED = "ntrip_server_host_selected";
    static final String PREFS_NTRIP_SERVER_PORT_SELECTED = "ntrip_server_port_selected";
    static final String PREFS_NTRIP_SERVER_MOUNT_SELECTED = "ntrip_server_mount_selected";
    static final String PREFS_NTRIP_SERVER_USERNAME_SELECTED = "ntrip_server_username_selected";
    static final String PREFS_NTRIP_SERVER_PASSWORD_SELECTED = "ntrip_server_password_selected";

    // Output Profile list
    static final String PREFS_OUTPUT_PROFILE_COUNT = "output_profile_count";
    static final String PREFS_OUTPUT_PROFILE_SELECTED_INDEX = "output_profile_selected_index";
    /**
     * Output profiles follow the same count, selected-index and prefix pattern as the NTRIP client
     * and server lists.
     */
    static final String PREFS_OUTPUT_PROFILE_CONFIG_PREFIX = "output_profile_config_";
    static final String PREFS_OUTPUT_PROFILE_CONFIG_SELECTED = "output_profile_config_selected";

    // TCP Configuration keys
    static final String PREFS_TCP_CLIENT_HOST = "tcp_client_host";
    static final String PREFS_TCP_CLIENT_PORT = "tcp_client_port";
    /**
     * Same string as EXTRA_TCP_SERVER_PORT, so the preference key and the intent extra key are
     * identical.
     */
    static final String PREFS_TCP_SERVER_PORT = "tcp_server_port";
    static final String PREFS_TCP_PROFILE_COUNT = "tcp_profile_count";
    static final String PREFS_TCP_PROFILE_PREFIX = "tcp_profile_";
    static final String PREFS_TCP_PROFILE_SELECTED_ID = "tcp_profile_selected_id";
    static final String PREFS_FORWARD_ONLY = "forward_only";

    static final String PREFS_GNSS_MODE = "gnss_mode";
    static final String PREFS_OUTPUT_RATE = "output_rate";
    public static final String PREFS_CURRENT_POINT_NAME = "current_point_name";
    static final String PREFS_GNSS_AUTO_CONFIG = "gnss_auto_config";
    static final String PREFS_AUTO_SAVE_CONFIG = "auto_save_config";
    static final String PREFS_LAST_GNSS_COMMANDS = "last_gnss_commands";
    static final String PREFS_GNSS_DEBUG_MODE = "gnss_debug_mode";
    static final String PREFS_GNSS_DEBUG_STREAM = "gnss_debug_stream";
    static final String PREFS_SURVEY_MINI_DURATION = "survey_mini_duration";
    static final String PREFS_SURVEY_ACC_LIMIT = "survey_acc_limit";

    static final String PREFS_LINK_TYPE = "link_type";
    static final String PREFS_LOG4J_FILE_ENABLED = "log4j_file_enabled";
    static final String PREFS_MOCK_LOCATION = "mock_location";

    // Per-device preference key prefixes
    static final String PREFS_DEVICE_ANTENNA_HEIGHT_PREFIX = "device_antenna_height_";
    /**
     * Per-device prefixes end in an underscore so a device-specific suffix can follow.
     */
    static final String PREFS_DEVICE_RAW_LOGGING_PREFIX = "device_raw_logging_enabled_";

    /** Display unit preferences */
    static final String PREFS_UNIT_LENGTH    = "unit_length";
    static final String PREFS_UNIT_SPEED     = "unit_speed";
    static final String PREFS_UNIT_AREA      = "unit_area";
    static final String PREFS_UNIT_COORDINATES = "unit_coordinates";
    static final String PREFS_UNIT_ELEVATION = "unit_elevation";

    static final String PREFS_BREAK_DURATION = "break_duration";
    /**
     * Fallback value paired with PREFS_BREAK_DURATION.
     */
    static final int DEFAULT_BREAK_DURATION = 100;

    /** BLE connection timeout (seconds). */
    static final String PREFS_BLE_CONNECT_TIMEOUT_SEC  = "ble_connect_timeout_sec";
    static final String PREFS_FILTER_BLE_NAME          = "filter_ble_name";
    /**
     * Public so it can be read outside this package.
     */
    public static final String PREFS_RECORD_RAW_DATA_WITH_TAG = "record_raw_data_with_tag";

    // Fixed base station position
    static final String PREFS_BASE_POSITION = "base_position";
    static final String PREFS_BASE_POSITION_INDEX = "base_position_index";
    static final String PREFS_FIXED_LLA_LATITUDE = "fixed_lla_latitude";
    static final String PREFS_FIXED_LLA_LONGITUDE = "fixed_lla_longitude";
    static final String PREFS_FIXED_LLA_HEIGHT = "fixed_lla_height";
    /**
     * The "_long" keys are separate from the plain latitude and longitude keys, so both forms can
     * be stored side by side.
     */
    static final String PREFS_FIXED_LLA_LATITUDE_LONG = "fixed_lla_latitude_long";
    static final String PREFS_FIXED_LLA_LONGITUDE_LONG = "fixed_lla_longitude_long";
    static final String PREFS_FIXED_ECEF_X = "fixed_ecef_x";
    static final String PREFS_FIXED_ECEF_Y = "fixed_ecef_y";
    static final String PREFS_FIXED_ECEF_Z = "fixed_ecef_z";
    
    // Map Settings
    static final String PREFS_GOOGLE_MAP_TYPE = "google_map_type";
    /**
     * Public map-related keys here are readable outside the package; the rest are package-private.
     */
    public static final String PREFS_SUPPORT_MA10P = "support_ma10p";
    static final String PREFS_MAP_BASE_LAYER = "map_base_layer";
    static final String PREFS_MAP_STARTUP_ZOOM = "map_startup_zoom";
    static final String PREFS_MAP_HEIGHT_REFERENCE = "map_height_reference";
    public static final String PREFS_SKY_HEADING_UP = "sky_heading_up";
    public static final String PREFS_GEOID_SELECTED_GRID = "geoid_selected_grid";

    // Position display card
    public static final String PREFS_MAP_SHOW_POSITION_CARD = "map_show_position_card";

    // Project list state
    public static final String PREFS_QGIS_LAST_PROJECT_PATH = "qgis_last_project_path";
    public static final String PREFS_QGIS_CURRENT_PROJECT_PATH = "qgis_current_project_path";
    public static final String PREFS_QGIS_CURRENT_PROJECT_NAME = "qgis_current_project_name";
    public static final String PREFS_QGIS_OPEN_LAST_PROJECT = "qgis_open_last_project";
    public static final String PREFS_QGIS_PROJECT_LAYER_PREFIX = "qgis_project_layer_";

    // Hidden feature ids per QGIS layer
    public static final String PREFS_QGIS_HIDDEN_FEATURES_PREFIX = "qgis_hidden_features_";

    // Hidden track recording feature ids per project
    public static final String PREFS_QGIS_TRACK_HIDDEN_FEATURES_PREFIX = "qgis_track_hidden_features_";

    // AVERAGE measurement minimum sample gate.
    public static final String PREFS_QGIS_AVERAGE_MIN_SAMPLES = "qgis_average_min_samples";
    /**
     * Defaults for AVERAGE sampling and track recording: at least 5 samples, a 1-epoch minimum
     * interval.
     */
    public static final int DEFAULT_QGIS_AVERAGE_MIN_SAMPLES = 5;
    public static final int DEFAULT_TRACK_REC_MIN_INTERVAL_EPOCHS = 1;
    /**
     * ARGB colour with alpha byte 0xFF, so the default track colour is fully opaque.
     */
    public static final int DEFAULT_TRACK_REC_COLOR = 0xFFFFC000;

    // Track recording destination layer per project
    public static final String PREFS_QGIS_PROJECT_DESTINATION_PREFIX = "qgis_project_destination_";

    // Track recording — active recording state
    public static final String PREFS_TRACK_REC_ACTIVE          = "track_rec_active";
    public static final String PREFS_TRACK_REC_PROJECT_PATH    = "track_rec_project_path";
    public static final String PREFS_TRACK_REC_NAME            = "track_rec_name";
    public static final String PREFS_TRACK_REC_COLOR           = "track_rec_color";
    public static final String PREFS_TRACK_REC_REMARK          = "track_rec_remark";
    public static final String PREFS_TRACK_REC_MIN_INTERVAL    = "track_rec_min_interval";
    public static final String PREFS_TRACK_REC_MIN_DISTANCE    = "track_rec_min_distance";
    public static final String PREFS_TRACK_REC_MIN_QUALITY_RANK = "track_rec_min_quality_rank";
    public static final String PREFS_TRACK_REC_PAUSED          = "track_rec_paused";
    public static final String PREFS_TRACK_REC_PAUSED_AT       = "track_rec_paused_at";
    public static final String PREFS_TRACK_REC_PAUSED_DURATION = "track_rec_paused_duration";
    public static final String PREFS_TRACK_REC_POINT_COUNT     = "track_rec_point_count";
    public static final String PREFS_TRACK_REC_FEATURE_ID      = "track_rec_feature_id";
    public static final String PREFS_TRACK_REC_START_TIME      = "track_rec_start_time";
    public static final String PREFS_TRACK_REC_EPOCH_COUNTER   = "track_rec_epoch_counter";
    public static final String PREFS_TRACK_REC_AUTO_STARTED    = "track_rec_auto_started";

    // SharedPreferences keys
    static final String PREFS_NEWLINE = "newline";
    static final String PREFS_NEWLINE_INDEX = "newline_index";
    static final String PREFS_RECEIVE_TEXT_SHOW = "receive_text_show";
    /**
     * Same string as EXTRA_SAVE_LOG_PATH, so the saved preference and the intent extra share one
     * key name.
     */
    public static final String PREFS_SAVE_PATH = "save_log_path";
    public static final String PREFS_SERIAL_DTR = "serial_dtr";
    public static final String PREFS_SERIAL_RTS = "serial_rts";
    public static final String PREFS_PPP_OUTSINGLE = "ppp_outsingle";
    public static final String PREFS_PPP_TRACE_LEVEL = "ppp_trace_level";
    static final String PREFS_SELECTED_BAUD = "selected_baud";
    static final String PREFS_SAVE_LOG = "save_log";  // save log switch state
    static final String PREFS_SHOW_TOOLBAR_STATUS = "show_toolbar_status";
    public static final String PREFS_AUTO_TIMESTAMP = "auto_timestamp";  // Add timestamp to saved files
    
    public static final String PREFS_PPP_ENABLED = "ppp_enabled";
    public static final String PREFS_PPP_ARSYS = "ppp_arsys";
        // PPP option preferences
    public static final String PREFS_PPP_TROPOPT = "ppp_option_tropopt";
    public static final String PREFS_PPP_IONOOPT = "ppp_option_ionoopt";
    public static final String PREFS_PPP_EPHOPT = "ppp_option_ephopt";
    public static final String PREFS_PPP_PMODE = "ppp_pmode";

    // Stream types
    public static final int STR_NONE = 0;
    /** TCP server stream. */
    public static final int STR_TCPSVR = 3;
    /**
     * Stream type codes are not contiguous: 0, 1, 3, 6, 12 and 15.
     */
    public static final int STR_SERIAL = 1;
    public static final int STR_NTRIPCLI = 6;

    public static final int STR_MEMBUF = 12;  // Memory buffer stream (for RTKLIB)
    public static final int STR_UNIXSVR = 15; // UNIX domain socket server stream (for RTKLIB)

    /**
     * PPP mode codes 2, 7 and 99; DEFAULT_PPP_PMODE below uses 7.
     */
    public static final int PPP_MODE_RTK = 2;
    public static final int PPP_MODE_CLAS = 99;
    public static final int PPP_MODE_PPP_STATIC = 7;  // PPP static mode
    /**
     * Stream format codes: 1 and 21.
     */
    public static final int STRFMT_RTCM3 = 1;
    public static final int STRFMT_L6E = 21;
    
    /**
     * Request keys each have their own string; the RESULT_* keys below name the fields carried
     * with them.
     */
    public static final String REQUEST_QGIS_FEATURE_CHANGED = "qgis_feature_changed";
    public static final String REQUEST_QGIS_FEATURE_VISIBILITY_CHANGED = "qgis_feature_visibility_changed";
    public static final String REQUEST_QGIS_STAKE_OUT = "qgis_stake_out";
    public static final String REQUEST_QGIS_STAKE_OUT_CLOSE = "qgis_stake_out_close";
    public static final String REQUEST_QGIS_FEATURE_AVERAGE_START = "qgis_feature_average_start";
    public static final String REQUEST_QGIS_FEATURE_AVERAGE_TOGGLE = "qgis_feature_average_toggle";
    public static final String REQUEST_QGIS_FOCUS_FEATURE = "qgis_focus_feature";
    public static final String REQUEST_QGIS_FEATURE_TAKE_PHOTO = "qgis_feature_take_photo";
    public static final String REQUEST_QGIS_PHOTO_CAPTURED = "qgis_photo_captured";
    public static final String REQUEST_QGIS_FEATURE_ATTRIBUTES_SAVE = "qgis_feature_attributes_save";
    public static final String REQUEST_QGIS_FEATURE_ATTRIBUTES_CANCEL = "qgis_feature_attributes_cancel";
    public static final String REQUEST_QGIS_EDIT_GEOMETRY = "qgis_edit_geometry";
    public static final String REQUEST_QGIS_VERTEX_PICK = "qgis_vertex_pick";
    public static final String REQUEST_QGIS_VERTEX_ACTION = "qgis_vertex_action";
    public static final String RESULT_QGIS_PHOTO_PATH = "photo_path";
    public static final String RESULT_QGIS_FEATURE_ID = "feature_id";
    public static final String RESULT_QGIS_FEATURE_LAYER_NAME = "layer_name";
    public static final String RESULT_QGIS_FEATURE_VISIBLE = "feature_visible";
    public static final String RESULT_QGIS_FEATURE_DELETED = "feature_deleted";
    public static final String RESULT_QGIS_FEATURE_AVERAGE_CHECKED = "checked";
    public static final String RESULT_QGIS_VERTEX_INDEX = "vertex_index";
    public static final String RESULT_QGIS_VERTEX_ACTION = "vertex_action";
    public static final String BACKSTACK_QGIS_FEATURE_MANAGER = "qgis_feature_manager";
    public static final String BACKSTACK_QGIS_FEATURE_PROPERTIES = "qgis_feature_properties";
    /**
     * Same strings as the matching BACKSTACK_* constants, so one name serves as both fragment tag
     * and back-stack entry.
     */
    public static final String FRAGMENT_TAG_QGIS_FEATURE_MANAGER = "qgis_feature_manager";
    public static final String FRAGMENT_TAG_QGIS_FEATURE_PROPERTIES = "qgis_feature_properties";

    /**
     * Five distinct socket names, three for input streams and two for output streams.
     */
    public static final String INPSTR1_SOCKET_NAME = "rover.socket";
    public static final String INPSTR2_SOCKET_NAME = "base.socket";
    public static final String INPSTR3_SOCKET_NAME = "corr.socket";
    public static final String OUTSTR1_SOCKET_NAME = "outstr1.socket";
    public static final String OUTSTR2_SOCKET_NAME = "outstr2.socket";
    public static final String PPP_ANT_FILE_NAME = "igs20.atx";

    // Math constants
    public static final int UI_UPDATE_INTERVAL = 100;  /* UI update interval (ms) */
    /**
     * Precomputed scale factors; for example P2_10 is 1/1024 = 0.0009765625.
     */
    private static final double P2_31 = 4.656612873077393e-10; /* 2^-31 */
    private static final double P2_29 = 1.862645149230957e-09; /* 2^-29 */
    private static final double P2_10 = 0.0009765625; /* 2^-10 */
    private static final double RANGE_MS = (299792.458); /* range in ms */
    
    // Navigation system IDs
    public static final int SYS_NONE = 0;
    /**
     * Each system is one bit, so systems combine with |; for example SYS_GPS | SYS_GAL = 1 | 8 =
     * 9.
     */
    public static final int SYS_GPS = 1 << 0;
    public static final int SYS_SBS = 1 << 1;
    public static final int SYS_GLO = 1 << 2;
    public static final int SYS_GAL = 1 << 3;
    public static final int SYS_QZS = 1 << 4;
    public static final int SYS_CMP = 1 << 5;     // BeiDou
    public static final int SYS_IRN = 1 << 6;     // NavIC/IRNSS
    public static final int SYS_LEO = 1 << 7;
    /**
     * 0xFF sets all eight bits from SYS_GPS (bit 0) to SYS_LEO (bit 7); SYS_NONE is 0.
     */
    public static final int SYS_ALL = 0xFF;

    // Signal IDs
    public static final int SIGNAL_ID_L1 = 1;        // GPS/GLONASS/GALILEO L1/G1/E1

    // Fragment tags
    static final String FRAGMENT_TAG_SETTINGS = "settings";
    /**
     * Tags must be unique per fragment; the legacy map tag keeps the string "terminal".
     */
    static final String FRAGMENT_TAG_MONITOR = "monitor";
    static final String FRAGMENT_TAG_SATELLITE = "satellite";
    static final String FRAGMENT_TAG_DEBUG = "debug";
    static final String FRAGMENT_TAG_NANO_RTK = "nano_rtk";
    static final String FRAGMENT_TAG_FIRMWARE_UPGRADE = "firmware_upgrade";
    static final String FRAGMENT_TAG_GNSS_CONFIG = "gnss_config";
    static final String FRAGMENT_TAG_OUTPUT = "output";
    static final String FRAGMENT_TAG_GNSS_MAP = "gnss_map";
    static final String FRAGMENT_TAG_GNSS_MAP_LEGACY = "terminal";
    static final String FRAGMENT_TAG_ABOUT = "about";
    static final String FRAGMENT_TAG_DEVICES = "devices";
    static final String FRAGMENT_TAG_QGIS_PROJECTS = "qgis_projects";
    
    // NTRIP fragment tag
    static final String FRAGMENT_TAG_NTRIP = "ntrip";
    
    /**
     * Display names for supported GNSS systems indexed by system bit flag
     */
    public static String getSystemName(int systemId) {
        // Matches only exact single values, so a combined mask such as SYS_GPS | SYS_GLO (5) and
        // SYS_NONE both fall to "NONE", while SYS_ALL (255) gives "ALL".
        switch (systemId) {
            case SYS_GPS: return "GPS";
            case SYS_SBS: return "SBAS";
            case SYS_GLO: return "GLONASS";
            case SYS_GAL: return "Galileo";
            case SYS_QZS: return "QZSS";
            case SYS_CMP: return "BeiDou";
            case SYS_IRN: return "IRNS";
            case SYS_LEO: return "LEO";
            case SYS_ALL: return "ALL";
            default: return "NONE";
        }
    }
    
    // NTRIP Connection constants
    public static final String ACTION_NTRIP_STATE = "com.dravenix.rtk.bridge.NTRIP_STATE";

    // NTRIP Server broadcast
    public static final String ACTION_NTRIP_SERVER_STATE = "com.dravenix.rtk.bridge.NTRIP_SERVER_STATE";
    /**
     * Server and client broadcast extras carry the full package prefix in their keys.
     */
    public static final String EXTRA_NTRIP_RTCM_SUMMARY = "com.dravenix.rtk.bridge.extra.NTRIP_RTCM_SUMMARY";

    // NTRIP Client broadcast extras
    public static final String EXTRA_NTRIP_STATE = "com.dravenix.rtk.bridge.extra.NTRIP_STATE";
    /**
     * Extras sent with ACTION_NTRIP_STATE: state, received and sent counts, and connection info.
     */
    public static final String EXTRA_NTRIP_RX_COUNT = "com.dravenix.rtk.bridge.extra.NTRIP_RX_COUNT";
    public static final String EXTRA_NTRIP_TX_COUNT = "com.dravenix.rtk.bridge.extra.NTRIP_TX_COUNT";
    public static final String EXTRA_NTRIP_CONN_INFO = "com.dravenix.rtk.bridge.extra.NTRIP_CONN_INFO";

    // TCP Server broadcast
    public static final String ACTION_TCP_SERVER_STATE = "com.dravenix.rtk.bridge.TCP_SERVER_STATE";
    /**
     * Extras sent with ACTION_TCP_SERVER_STATE: running flag, client-connected flag, counts and
     * client info.
     */
    public static final String EXTRA_TCP_SERVER_RUNNING = "com.dravenix.rtk.bridge.extra.TCP_SERVER_RUNNING";
    public static final String EXTRA_TCP_CLIENT_CONNECTED = "com.dravenix.rtk.bridge.extra.TCP_CLIENT_CONNECTED";
    public static final String EXTRA_TCP_RX_COUNT = "com.dravenix.rtk.bridge.extra.TCP_RX_COUNT";
    public static final String EXTRA_TCP_TX_COUNT = "com.dravenix.rtk.bridge.extra.TCP_TX_COUNT";
    public static final String EXTRA_TCP_CLIENT_INFO = "com.dravenix.rtk.bridge.extra.TCP_CLIENT_INFO";

    // Back stack and fragment tags
    public static final String BACKSTACK_PROJECT_PROPERTIES = "project_properties";
    /**
     * Each tag and its back-stack name are the same string.
     */
    public static final String FRAGMENT_TAG_PROJECT_PROPERTIES = "project_properties";
    public static final String BACKSTACK_TRACK_RECORDING = "track_recording";
    public static final String FRAGMENT_TAG_TRACK_RECORDING = "track_recording";

    // Signal strength colours
    public static int[] SNR_COLORS = new int[] {
        Color.argb(255, 0, 128, 0),
        Color.argb(255, 0, 170, 255),
        Color.argb(255, 161, 50, 180),
        Color.argb(255, 66, 133, 244),
        Color.argb(255, 219,68,55),
        Color.argb(255, 160, 160,160)
    };

    // Default map zoom level on startup
    static final float DEFAULT_MAP_STARTUP_ZOOM = 10f;

    // Position display card default visibility.
    public static final boolean DEFAULT_MAP_SHOW_POSITION_CARD = true;

    /**
     * Value 7, the same as PPP_MODE_PPP_STATIC.
     */
    public static final int DEFAULT_PPP_PMODE = PPP_MODE_PPP_STATIC;   // PMODE_PPP_STATIC

    // Minimum elevation mask (degrees)
    public static final int MIN_ELEV_MASK = 15;

    public static final int MIN_SNR_VALID_FOR_RTK = 30;  // dB·Hz

    /**
     * Same value as the literal t0 used in time2bdt.
     */
    private static final double BDS_EPOCH_OFFSET = 820108800.0;

    /**
     * Same value as the literal t0 used in time2gpst and gpst2time.
     */
    private static final double GPS_EPOCH_OFFSET = 315964800.0;

    /**
     * 7 × 86400 = 604800 seconds.
     */
    private static final int SECONDS_IN_WEEK = 604800;
    
    private static final int SECONDS_IN_DAY = 86400;
    
    /**
     * 256 entries, each fitting in 24 bits, laid out as 32 rows of 8.
     */
    static final int[] tbl_CRC24Q = {
            0x000000, 0x864cfb, 0x8ad50d, 0x0c99f6, 0x93e6e1, 0x15aa1a, 0x1933ec, 0x9f7f17,
            0xa18139, 0x27cdc2, 0x2b5434, 0xad18cf, 0x3267d8, 0xb42b23, 0xb8b2d5, 0x3efe2e,
            0xc54e89, 0x430272, 0x4f9b84, 0xc9d77f, 0x56a868, 0xd0e493, 0xdc7d65, 0x5a319e,
            0x64cfb0, 0xe2834b, 0xee1abd, 0x685646, 0xf72951, 0x7165aa, 0x7dfc5c, 0xfbb0a7,
            0x0cd1e9, 0x8a9d12, 0x8604e4, 0x00481f, 0x9f3708, 0x197bf3, 0x15e205, 0x93aefe,
            0xad50d0, 0x2b1c2b, 0x2785dd, 0xa1c926, 0x3eb631, 0xb8faca, 0xb4633c, 0x322fc7,
            0xc99f60, 0x4fd39b, 0x434a6d, 0xc50696, 0x5a7981, 0xdc357a, 0xd0ac8c, 0x56e077,
            0x681e59, 0xee52a2, 0xe2cb54, 0x6487af, 0xfbf8b8, 0x7db443, 0x712db5, 0xf7614e,
            0x19a3d2, 0x9fef29, 0x9376df, 0x153a24, 0x8a4533, 0x0c09c8, 0x00903e, 0x86dcc5,
            0xb822eb, 0x3e6e10, 0x32f7e6, 0xb4bb1d, 0x2bc40a, 0xad88f1, 0xa11107, 0x275dfc,
            0xdced5b, 0x5aa1a0, 0x563856, 0xd074ad, 0x4f0bba, 0xc94741, 0xc5deb7, 0x43924c,
            0x7d6c62, 0xfb2099, 0xf7b96f, 0x71f594, 0xee8a83, 0x68c678, 0x645f8e, 0xe21375,
            0x15723b, 0x933ec0, 0x9fa736, 0x19ebcd, 0x8694da, 0x00d821, 0x0c41d7, 0x8a0d2c,
            0xb4f302, 0x32bff9, 0x3e260f, 0xb86af4, 0x2715e3, 0xa15918, 0xadc0ee, 0x2b8c15,
            0xd03cb2, 0x567049, 0x5ae9bf, 0xdca544, 0x43da53, 0xc596a8, 0xc90f5e, 0x4f43a5,
            0x71bd8b, 0xf7f170, 0xfb6886, 0x7d247d, 0xe25b6a, 0x641791, 0x688e67, 0xeec29c,
            0x3347a4, 0xb50b5f, 0xb992a9, 0x3fde52, 0xa0a145, 0x26edbe, 0x2a7448, 0xac38b3,
            0x92c69d, 0x148a66, 0x181390, 0x9e5f6b, 0x01207c, 0x876c87, 0x8bf571, 0x0db98a,
            0xf6092d, 0x7045d6, 0x7cdc20, 0xfa90db, 0x65efcc, 0xe3a337, 0xef3ac1, 0x69763a,
            0x578814, 0xd1c4ef, 0xdd5d19, 0x5b11e2, 0xc46ef5, 0x42220e, 0x4ebbf8, 0xc8f703,
            0x3f964d, 0xb9dab6, 0xb54340, 0x330fbb, 0xac70ac, 0x2a3c57, 0x26a5a1, 0xa0e95a,
            0x9e1774, 0x185b8f, 0x14c279, 0x928e82, 0x0df195, 0x8bbd6e, 0x872498, 0x016863,
            0xfad8c4, 0x7c943f, 0x700dc9, 0xf64132, 0x693e25, 0xef72de, 0xe3eb28, 0x65a7d3,
            0x5b59fd, 0xdd1506, 0xd18cf0, 0x57c00b, 0xc8bf1c, 0x4ef3e7, 0x426a11, 0xc426ea,
            0x2ae476, 0xaca88d, 0xa0317b, 0x267d80, 0xb90297, 0x3f4e6c, 0x33d79a, 0xb59b61,
            0x8b654f, 0x0d29b4, 0x01b042, 0x87fcb9, 0x1883ae, 0x9ecf55, 0x9256a3, 0x141a58,
            0xefaaff, 0x69e604, 0x657ff2, 0xe33309, 0x7c4c1e, 0xfa00e5, 0xf69913, 0x70d5e8,
            0x4e2bc6, 0xc8673d, 0xc4fecb, 0x42b230, 0xddcd27, 0x5b81dc, 0x57182a, 0xd154d1,
            0x26359f, 0xa07964, 0xace092, 0x2aac69, 0xb5d37e, 0x339f85, 0x3f0673, 0xb94a88,
            0x87b4a6, 0x01f85d, 0x0d61ab, 0x8b2d50, 0x145247, 0x921ebc, 0x9e874a, 0x18cbb1,
            0xe37b16, 0x6537ed, 0x69ae1b, 0xefe2e0, 0x709df7, 0xf6d10c, 0xfa48fa, 0x7c0401,
            0x42fa2f, 0xc4b6d4, 0xc82f22, 0x4e63d9, 0xd11cce, 0x575035, 0x5bc9c3, 0xdd8538
    };

    /**
     * Splits the current millisecond clock into whole seconds and a fraction; for example 1234 ms
     * gives time 1 and sec 0.234.
     */
    private GTime timeget() {
        long currentTimeMillis = System.currentTimeMillis();
        long seconds = currentTimeMillis / 1000L;
        double sec = (currentTimeMillis % 1000L) * 0.001;
        return new GTime(seconds, sec);
    }

    /**
     * Adds sec to a copy, then moves whole seconds from the fraction into time so sec stays in
     * [0,1). Example: (100, 0.7) + 0.5 gives sec 1.2, floor 1, so (101, 0.2); (100, 0.3) − 14
     * gives sec −13.7, floor −14, so (86, 0.3). The argument t is left unchanged.
     */
    private GTime timeadd(GTime t, double sec) {
        GTime result = t.copy();
        result.sec += sec;
        double floorSec = Math.floor(result.sec);
        result.time += (long) floorSec;
        result.sec -= floorSec;
        return result;
    }

    /**
     * Counts whole weeks from t0 and returns the leftover seconds plus the fraction; the week goes
     * into week[0] only when the array is non-null and non-empty. Example: t.time = t0 + 3×604800
     * + 100 with sec 0.25 gives week 3 and 100.25. For t.time before t0, integer division
     * truncates toward zero, so week is 0 and the result is negative.
     */
    private double time2gpst(GTime t, int[] week) {
        long t0 = 315964800;
        long secOfWeek = t.time - t0;
        int w = (int) (secOfWeek / SECONDS_IN_WEEK);
        if (week != null && week.length > 0) {
            week[0] = w;
        }
        return (secOfWeek - w * SECONDS_IN_WEEK) + t.sec;
    }

    /**
     * Builds time from t0 plus whole weeks plus the integer part of sec, and keeps the fraction in
     * sec. Example: week 2, sec 10.5 gives time 315964800 + 1209600 + 10 = 317174410 and sec 0.5.
     */
    private GTime gpst2time(int week, double sec) {
        GTime g = new GTime();
        g.time = 315964800L + week * SECONDS_IN_WEEK + (long) sec;
        g.sec = sec - Math.floor(sec);
        return g;
    }

    /**
     * Returns a new GTime with the same fields, so the caller can modify the result without
     * touching t.
     */
    private GTime utc2gpst(GTime t) {
        return t.copy();
    }

    private GTime gpst2utc(GTime t) {
        return t.copy();
    }

    /**
     * Shifts t back by 14 s through timeadd, so the fraction stays normalized; bdt2gpst below adds
     * the same 14 s back.
     */
    private GTime gpst2bdt(GTime t) {
        return timeadd(t, -14.0);
    }

    private GTime bdt2gpst(GTime t) {
        return timeadd(t, 14.0);
    }

    /**
     * Shifts t back 504144000 s via timeadd, then counts whole weeks from 820108800 (the
     * BDS_EPOCH_OFFSET value) and returns the leftover seconds plus the fraction, writing the week
     * into week[0] when that array is non-empty.
     */
    private double time2bdt(GTime t, int[] week) {
        GTime tdb = timeadd(t, -504144000.0);
        long t0 = 820108800;
        long secOfWeek = tdb.time - t0;
        int w = (int) (secOfWeek / SECONDS_IN_WEEK);
        if (week != null && week.length > 0) {
            week[0] = w;
        }
        return (secOfWeek - w * SECONDS_IN_WEEK) + tdb.sec;
    }

    // GTime class
    public static class GTime {
        /**
         * Whole seconds; timeadd and gpst2time keep the fractional part in sec within [0,1).
         */
        public long time;  // time_t equivalent in seconds
        public double sec; // fraction of second

        public GTime() {
            this.time = 0;
            this.sec = 0.0;
        }

        public GTime(long time, double sec) {
            this.time = time;
            this.sec = sec;
        }

        /**
         * Returns a separate object, so timeadd can change its result without altering the input.
         */
        public GTime copy() {
            return new GTime(time, sec);
        }
    }

    /**
     * Private, so the class cannot be instantiated from outside.
     */
    private Constants() {
    }

    // get bits
    static long getbitu(byte[] buff, int pos, int len) {
        // Reads len bits starting at bit pos, most significant bit first, and shifts each into the
        // result. Example: buff = {0xB4} (1011 0100), pos 1, len 3 reads 0,1,1 and gives 3. The &
        // 1 keeps only the chosen bit, so sign extension of a negative byte under >> does not leak
        // in. Needs pos + len ≤ 8 × buff.length, and len up to 64 to fit; len 0 gives 0.
        long bits = 0;
        for (int i = pos; i < pos + len; i++) {
            bits = (bits << 1) + ((buff[i / 8] >> (7 - i % 8)) & 1);
        }
        return bits;
    }

    private static long getbits(byte[] buff, int pos, int len) {
        // The bits are read before the length check, so len of 64 or more still reads them but
        // returns 0.
        long bits = getbitu(buff, pos, len);

        if (len <= 0 || 64 <= len) return 0;

        // If sign bit is set, extend the sign
        if ((bits & (1L << (len - 1))) != 0) {
            // Fills every bit above the field with ones. Example: 3 bits 101 = 5 have bit 2 set,
            // so 5 | (−1L << 3) = −3.
            bits |= (-1L << len);  // Sign extend for 2's complement
        }

        return bits;
    }

    static double getbits_38(byte[] buff, int pos) {
        // Returns the signed 38-bit field at pos widened to double; a field with its top bit set
        // comes back negative.
        return getbits(buff, pos, 38);
    }

    /**
     * Writes latitude and longitude in radians and height in metres into pos[0..2], so pos needs
     * at least three elements. Example: ecef (6378137, 0, 0) gives r2 = a², z = 0, sinp = 0, v =
     * a, hence latitude 0, longitude 0, height a − a = 0.
     */
    static void ecef2pos(double[] ecef, double[] pos) {
        final double a = 6378137.0;          // WGS84 semi-major axis
        final double f = 1.0 / 298.257223563;
        final double esq = f * (2.0 - f);    // e^2 = f*(2-f)
        double z, sinp, v = a, zk;
        int cnt;
        
        // iterative for lat
        double r2 = ecef[0] * ecef[0] + ecef[1] * ecef[1];
        z = ecef[2];
        // Runs at most 15 passes and stops early once z changes by less than 1e-10; v from the
        // last pass is reused for the height.
        for (cnt = 0; cnt < 15; cnt++) {
            zk = z;
            sinp = z / Math.sqrt(r2 + z * z);
            v = a / Math.sqrt(1.0 - esq * sinp * sinp);
            z = ecef[2] + v * esq * sinp;
            if (Math.abs(z - zk) < 1e-10) break;
        }
        
        // When r2 is at most 1e-12 the point is treated as on the polar axis: latitude is +π/2 for
        // z > 0 and −π/2 otherwise (including z = 0), and longitude is set to 0.
        pos[0] = r2 > 1e-12 ? Math.atan2(z, Math.sqrt(r2)) : (z > 0.0 ? Math.PI / 2 : -Math.PI / 2);
        pos[1] = r2 > 1e-12 ? Math.atan2(ecef[1], ecef[0]) : 0.0;
        pos[2] = Math.sqrt(r2 + z * z) - v;
    }

    // ===== GNSS Utilities =====
    
    /**
     * Color mapping for GNSS systems in visualization elements (satellite map, skyplot, legend)
     */
    public static int getSystemColor(GNSSData.GNSSSystem system) {
        // Switches on the character from getSysId; null and any unlisted id both give Color.GRAY,
        // while 'S' gets its own grey from a hex string.
        if (system == null) return Color.GRAY;

        switch (system.getSysId()) {
            case 'G': return Color.parseColor("#006600");  // GPS: Dark Green
            case 'R': return Color.parseColor("#EE9900");  // GLONASS: Orange
            case 'E': return Color.parseColor("#CC00CC");  // Galileo: Purple
            case 'C': return Color.parseColor("#CC0000");  // BeiDou: Dark Red
            case 'J': return Color.parseColor("#0000AA");  // QZSS: Dark Blue
            case 'I': return Color.parseColor("#007777");  // NavIC: Dark Cyan
            case 'S': return Color.parseColor("#777777");  // SBAS: Gray
            default:  return Color.GRAY;    // Unknown: Gray
        }
    }

    /**
     * Get short system name for display - convenience method that handles null checks
     */
    public static String getSystemShortName(GNSSData.GNSSSystem system) {
        // Null and any unlisted id both return "?", so callers cannot tell a missing system from
        // an unknown one.
        if (system == null) return "?";

        switch (system.getSysId()) {
            case 'G': return "GPS";
            case 'R': return "GLO";     // GLONASS
            case 'E': return "GAL";     // Galileo
            case 'C': return "BDS";     // BeiDou
            case 'J': return "QZS";     // QZSS
            case 'I': return "IRN";     // IRNSS
            case 'S': return "SBS";     // SBAS
            default:  return "?";
        }
    }
}
