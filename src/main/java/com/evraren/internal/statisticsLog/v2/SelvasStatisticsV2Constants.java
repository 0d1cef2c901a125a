/*
 * Defines the JSON key names used in statistics log entries and upload bodies, along with enums of
 * event kinds that implement ISelvasStatisticsV2Type. Each enum value supplies an event name
 * through getString and a type tag shared by its whole enum through getType. It also supplies a
 * fresh JSON object of extra fields through getLog, plus the isInstant and isFullLog flags.
 * Package-private keys are used only within this package, while the public ones are read from
 * other packages.
 */
package com.evraren.internal.statisticsLog.v2;

import com.evraren.internal.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only constants and nested enums, with no instance state.
 */
public class SelvasStatisticsV2Constants {

    /**
     * Keys for the event fields of a single log entry.
     */
    static final String TYPE = "event_type";
    public static final String CLIENT_TIME = "client_time";
    public static final String PREV_CLIENT_TIME = "prev_client_time";
    static final String LOG_TARGET = "event_target";
    static final String LOG_ACTION = "event_action";
    static final String LOG_VALUE = "event_value";
    static final String LOG_PAYLOAD = "event_payload";
    static final String LOG_METHOD = "event_method";

    /**
     * Keys for application, device, user and market fields of a log entry.
     */
    static final String APPLICATION_ID = "application_id";
    static final String APPLICATION_HUB = "application_hub";
    static final String APPLICATION_VER = "application_ver";
    static final String DEVICE_UDID = "device_udid";
    static final String DEVICE_MODEL = "device_model";
    static final String DEVICE_OS = "device_os";
    static final String DEVICE_OS_VER = "device_os_ver";
    static final String TIMESTAMP = "timestamp";
    static final String TRACKING_ID = "tracking_id";
    static final String USER_ID = "user_id";
    static final String USER_NICKNAME = "user_nick_name";
    static final String USER_LANGUAGE = "user_language";
    public static final String USER_REFERRER = "user_referrer";
    static final String USER_COUNTRY = "user_country";
    static final String MARKET_NAME = "market_name";

    /**
     * Public keys for session and device-detail fields. DEVICE_NETWORK is also filled by
     * StatisticsV2First.getLog.
     */
    public static final String SESSION_ID = "session_id";
    public static final String DEVICE_CPU = "device_cpu";
    public static final String DEVICE_CORES = "device_core";
    public static final String DEVICE_MEMORY = "device_memory";
    public static final String DEVICE_SCREEN = "device_screen";
    public static final String DEVICE_NETWORK = "device_network";

    /**
     * Keys for purchase transaction fields. StatisticsV2Purchase fills the start and end keys with
     * a formatted server time.
     */
    static final String TRANSACTION_ID = "transaction_id";
    static final String TRANSACTION_START = "transaction_ts_start";
    static final String TRANSACTION_END = "transaction_ts_end";

    public static final String STAGE_START = "stage.start";
    public static final String STAGE_END = "stage.end";

    /**
     * SH_FIRST has the same text as the StatisticsV2First.FEVENT event name.
     */
    public static final String SH_FIRST = "sh_first";
    public static final String SH_USER_LOG = "sh_userlog";

    /**
     * Top-level keys of the upload body built by SelvasStatisticsV2.sendLog: the batch of at most
     * ten entries, and the time the request was built.
     */
    static final String LOGS = "logs";
    static final String CLIENT_TIMESTAMP = "client_timestamp";

    /**
     * Every session value is instant and shares the tag "csession". Only START and STOP are
     * flagged as full logs.
     */
    public enum StatisticsV2Session implements ISelvasStatisticsV2Type {
        SESSION("sh_session.session", false),

        START("sh_session.start", true),

        STOP("sh_session.stop", true),

        SCREEN("sh_session.screen", false);

        private final String mLog;
        private final boolean mIsFullLog;
        private static final String sType = "csession";

        StatisticsV2Session(String log, boolean isFullLog) {
            mLog = log;
            mIsFullLog = isFullLog;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            // A new object on every call, so fields a caller adds never leak into another log.
            return new JSONObject();
        }

        @Override
        public boolean isInstant() {
            return true;
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isFullLog() {
            return mIsFullLog;
        }
    }

    /**
     * The single first-event kind, tagged "cfirst". It is instant and not a full log.
     */
    public enum StatisticsV2First implements ISelvasStatisticsV2Type {
        FEVENT("sh_first");

        private static final String sType = "cfirst";

        private final String mLog;

        StatisticsV2First(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            JSONObject log = new JSONObject();
            try {
                // The network status is read when getLog is called, not when the enum is loaded.
                // If put throws, the object comes back without the key.
                log.put(DEVICE_NETWORK, DeviceUtils.getInstance().checkNetworkStatus());
            } catch (JSONException ignored) {
            }
            return log;
        }

        @Override
        public boolean isInstant() {
            return true;
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isFullLog() {
            return false;
        }

    }

    /**
     * All four push kinds share the tag "cpush" and are both instant and full logs.
     */
    public enum StatisticsV2Push implements ISelvasStatisticsV2Type {
        OPEN("sh_push.open"),

        RECV("sh_push.push_recv"),

        OFF("sh_push.push_off"),

        SKIP("sh_push.push_skip");

        private final String mLog;
        private static final String sType = "cpush";

        StatisticsV2Push(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public boolean isInstant() {
            return true;
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isFullLog() {
            return true;
        }
    }

    /**
     * User kinds, tagged "cuser". Unlike the session and push kinds, they are not instant, but
     * they are full logs.
     */
    public enum StatisticsV2User implements ISelvasStatisticsV2Type {
        REGISTER("sh_user.register"),
        FUNNEL("sh_user.funnel"),
        LOGIN("sh_user.login"),
        VERIFY("sh_user.verify"),
        UNREGIST("sh_user.unregister"),
        CHANNEL("sh_user.channel"),
        LOGOUT("sh_user.logout"),
        COUPLED("sh_user.coupled"),
        COUPLED_USER("sh_user.coupleduser"),
        LINKED_USER("sh_user.linkeduser");

        private final String mLog;
        private static final String sType = "cuser";

        StatisticsV2User(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public boolean isInstant() {
            return false;
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isFullLog() {
            return true;
        }
    }

    /**
     * Purchase kinds, tagged "cpurchase". They are instant and not full logs.
     */
    public enum StatisticsV2Purchase implements ISelvasStatisticsV2Type {
        START("sh_purchase.start"),

        PURCHASE("sh_purchase.purchase"),

        RECOVERY("sh_purchase.recovery"),

        END("sh_purchase.end");

        private final String mLog;
        private static final String sType = "cpurchase";

        StatisticsV2Purchase(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            JSONObject log = new JSONObject();
            try {
                // Only START and END stamp a time, taken from the current clock when getLog runs
                // and formatted with the same getFixedServerTime used for the upload's
                // client_timestamp. PURCHASE and RECOVERY return an empty object.
                if (this == START) {
                    String transactionStart = SelvasStatisticsV2Log.getFixedServerTime(System.currentTimeMillis());
                    log.put(TRANSACTION_START, transactionStart);
                } else if (this == END) {
                    String transactionEnd = SelvasStatisticsV2Log.getFixedServerTime(System.currentTimeMillis());
                    log.put(TRANSACTION_END, transactionEnd);
                }

            } catch (JSONException ignored) {
            }
            return log;
        }

        @Override
        public boolean isInstant() {
            return true;
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isFullLog() {
            return false;
        }
    }

    /**
     * Seven custom columns. Their names are the keys under which SelvasStatisticsV2Custom.update
     * stores caller values.
     */
    public enum StatisticsV2Custom implements ISelvasStatisticsV2Type {
        FCOL1("custom_f_col1"),
        FCOL2("custom_f_col2"),
        FCOL3("custom_f_col3"),
        FCOL4("custom_f_col4"),
        FCOL5("custom_f_col5"),
        FCOL6("custom_f_col6"),
        FCOL7("custom_f_col7");

        private final String mLog;

        StatisticsV2Custom(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public boolean isInstant() {
            return false;
        }

        @Override
        public String getType() {
            // The only kind here without a type tag, so code reading getType must accept null.
            return null;
        }

        @Override
        public boolean isFullLog() {
            return false;
        }
    }

    /**
     * A single generic event kind, tagged "cevent". It is neither instant nor a full log.
     */
    public enum StatisticsV2Event implements ISelvasStatisticsV2Type {
        EVENT("event");

        private final String mLog;
        private static final String sType = "cevent";

        StatisticsV2Event(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public boolean isInstant() {
            return false;
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isFullLog() {
            return false;
        }
    }

    /**
     * Miscellaneous kinds, tagged "cmisc". None is instant or a full log.
     */
    public enum StatisticsV2Misc implements ISelvasStatisticsV2Type {
        SELVAS("sh_misc.selvas"),
        RTT("sh_misc.rtt"),
        PLAYSELVAS("sh_misc.playselvas");

        private final String mLog;
        private static final String sType = "cmisc";

        StatisticsV2Misc(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public boolean isInstant() {
            return false;
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isFullLog() {
            return false;
        }
    }

    /**
     * The event name and the type tag are the same text, and the kind is both instant and a full
     * log.
     */
    public enum StatisticsV2Crash implements ISelvasStatisticsV2Type {
        CRASH("ccrash");

        private final String mLog;
        private static final String sType = "ccrash";

        StatisticsV2Crash(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public boolean isInstant() {
            return true;
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isFullLog() {
            return true;
        }
    }

    /**
     * Further entry keys, declared apart from the groups above.
     */
    static final String CUSTOM = "custom";
    static final String RTT = "rtt";
    static final String CHANNEL = "channel";
}
