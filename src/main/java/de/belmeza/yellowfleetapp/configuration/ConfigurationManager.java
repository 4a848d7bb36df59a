package de.belmeza.yellowfleetapp.configuration;

import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;

/**
 * Groups typed accessors over the default SharedPreferences by feature. Setters mostly use
 * apply(), which updates memory at once and writes to disk in the background. The places that use
 * commit() write synchronously.
 */
@SuppressWarnings("SpellCheckingInspection")
public class ConfigurationManager {

    /**
     * General app settings. Each getter supplies its own default for an unset key.
     */
    public static class App {
        public static final String KEY_DENSITY_DPI_OFFSET = "cfg_app_density_dpi_offset";
        public static final String KEY_SHOW_DEV_OPTION = "cfg_app_version_show_dev_option";

        /**
         * Get the offset to the application DensityDpi
         *
         * @return The offset
         */
        public static int getDensityDpiOffset() {
            // The device default is computed on every call, even when a value is stored, because
            // Java evaluates the argument first.
            return preferences.getInt(KEY_DENSITY_DPI_OFFSET, Device.get().DensityDpiOffset());
        }

        /**
         * Set the application font scaling factor
         *
         * @param aFontScale   The factor
         */
        public static void setFontScale(float aFontScale) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(KEY_FONT_SCALE, aFontScale);
            editor.apply();
        }

        /**
         * Get the font scale factor.
         *
         * @return Scale factor to apply for the fonts
         */
        public static float getFontScale() {
            // Same pattern: Device.get().FontScale() is evaluated on every call.
            return preferences.getFloat(KEY_FONT_SCALE, Device.get().FontScale());
        }

        public static final String KEY_FONT_SCALE = "cfg_app_font_scale";

        public static final String KEY_SOFT_KEY = "cfg_app_softkey";

        /**
         * Set to use soft keys
         *
         * @param aSoftKey   True to use the application soft keys or false to detect the keys automatically.
         */
        public static void setHasSoftkeys(boolean aSoftKey) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(ConfigurationManager.App.KEY_SOFT_KEY, aSoftKey);
            editor.apply();
        }

        /**
         * Get the soft key support flag.
         *
         * @return True to use the application soft keys or false to detect the keys automatically.
         */
        public static boolean getHasSoftkeys() {
            // An unset key reads as true.
            return preferences.getBoolean(KEY_SOFT_KEY, true);
        }

        public static final String KEY_INIT = "cfg_app_init";

        /**
         * Set the app initialized
         *
         * @param aInit  (@code True() when initialized
         */
        public static void setInit(boolean aInit) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(ConfigurationManager.App.KEY_INIT, aInit);
            editor.apply();
        }

        /**
         * Get the app is initialized flag
         *
         * @return (@code True() when initialized
         */
        public static boolean getInit() {
            // An unset key reads as initialized (true).
            return preferences.getBoolean(KEY_INIT, true);
        }


        public static final String KEY_LAUNCHER_CONFIG = "cfg_launcher_standard_config";

        /**
         * Set the launcher standard configuration
         *
         * @param aConfig The configuration value
         */
        public static void setLauncherStandardConfig ( int aConfig) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(ConfigurationManager.App.KEY_LAUNCHER_CONFIG, aConfig);
            editor.apply();
        }

        /**
         * Get the launcher standard configuration
         *
         * @return The configuration value, 0 when not defined
         */
        public static int getLauncherStandardConfig ( ) {
            return preferences.getInt(KEY_LAUNCHER_CONFIG,0);
        }

        /**
         * KEY for setting auto deletion of finished tours.
         */
        public static final String KEY_TOURS_DELETED_AFTER = "cfg_app_tours_deleted_after";

        public static void setFinishedToursDeletedAfter(long anInAppId) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(KEY_TOURS_DELETED_AFTER, anInAppId);
            editor.apply();
        }

        public static long getFinishedToursDeletedAfter() {
            // -1 while the key has never been written.
            return preferences.getLong(KEY_TOURS_DELETED_AFTER, -1);
        }

        public static boolean localeChangeIgnitionAware() {
            return preferences.getBoolean(PREF_LOCALE_CHANGE_IGNITION_AWARE, true);
        }

        public static final String PREF_LOCALE_CHANGE_IGNITION_AWARE = "pref_locale_change_ignition_aware";

        /**
         * Values for the ignition message handling: on ignition or on start.
         */
        public static final int VALUE_MESSAGE_IGNITION_MSG_ON_IGNITION = 0;
        public static final int VALUE_MESSAGE_IGNITION_MSG_ON_START = 1;

        /**
         * Disclosure handling for accessibility
         */
        public static final String KEY_STATE_DISCLOSURE_ACCESSIBILITY = "cfg_state_disclosure_accessibility";

        /**
         * Set the status for the accessibility disclosure
         *
         * @param aHasAccepted {@code true} when accepted
         */
        public static void setStateAccessibility(boolean aHasAccepted) {
            // Stored as an int rather than a boolean, so that "never answered" (-1 from the
            // getter) stays distinct from a refusal (0).
            preferences.edit().putInt(KEY_STATE_DISCLOSURE_ACCESSIBILITY, aHasAccepted ? 1 : 0).apply();
        }

        /**
         * Get the status for the accessibility disclosure
         *
         * @return 1 when accepted, 0 when not accepted, -1 when not defined
         */
        public static int getStateAccessibility() {
            // -1 only while the key has never been written, because the setter only stores 0 or 1.
            return preferences.getInt(KEY_STATE_DISCLOSURE_ACCESSIBILITY, -1);
        }


        /**
         * Disclosure handling for background location
         */
        public static final String KEY_HAS_B_L_DISCLOSURE_ACC = "cfg_has_b_l_disclosure_acc";

        /**
         * Set the status for the background location disclosure
         *
         * @param aHasAccepted {@code true} when accepted
         */
        public static void setHasBackgroundLocDisclosureAccepted(boolean aHasAccepted) {
            preferences.edit().putBoolean(KEY_HAS_B_L_DISCLOSURE_ACC, aHasAccepted).apply();
        }

        /**
         * Get the status for the background location disclosure
         *
         * @return {@code true} when accepted
         */
        public static boolean getHasBackgroundLocDisclosureAccepted() {
            return preferences.getBoolean(KEY_HAS_B_L_DISCLOSURE_ACC, false);
        }

        /**
         * Preference setting to display additional options
         *
         * @param aShow Flag if the application should display additional developer options
         */
        public static void showDevOption(boolean aShow) {
            ConfigurationManager.preferences.edit().putBoolean(KEY_SHOW_DEV_OPTION, aShow).apply();
        }

        /**
         * Get the settings if the application show the developer options
         *
         * @return True when the developer options should be displayes
         */
        public static boolean showDevOption() {
            return ConfigurationManager.preferences.getBoolean(KEY_SHOW_DEV_OPTION, false);
        }

    }

    /**
     * A stored true means auto shutdown is deactivated.
     */
    public static class AutoShutdown {
        /**
         * Preference to deactivate auto shutdown and shutdown warning.
         */
        public static final String KEY = "pref_deactivate_auto_shutdown";

        /**
         * Default auto shutdown to "deactivated".
         */
        public static void init() {
            // Writes true only while the key is absent. Before init() runs, get() defaults to
            // false; afterwards, an unchanged setting reads as true.
            if( !preferences.contains(KEY) )
                preferences.edit().putBoolean(KEY, true).apply();
        }

        public static boolean get() {
            return preferences.getBoolean(KEY, false);
        }
    }

    public static class GlobalUITheme {
        public static final String PREF_KEY = "pref_light_theme_set";

        public static boolean get() {
            return preferences.getBoolean(PREF_KEY, false);
        }

        public static void set( boolean aUseLightTheme) {
            preferences.edit().putBoolean(PREF_KEY, aUseLightTheme).apply();
        }
    }

    /**
     * Chat display and read-confirmation state.
     */
    public static class Chat {
        /**
         * this attribute determines whether or not a swipe hint is shown.
         */

        static public boolean chatSwipeHint () {
            return preferences.getBoolean("pref_enable_chat_swipe_hint", true);
        }

        /**
         * Last time the read status of the messages was confirmed to the Pna.
         */
        private static final String KEY_LAST_READ_CONFIRMATION = "pref_chat_last_read_confirmation";

        public static long lastReadConfirmation () {
            // 0 while the key has never been written.
            return preferences.getLong ( KEY_LAST_READ_CONFIRMATION, 0 );
        }

        public static void lastReadConfirmation ( long anInAppId ) {
            preferences.edit().putLong( KEY_LAST_READ_CONFIRMATION, anInAppId).apply();
        }
    }

    /**
     * Holds one connection setup. Instances are filled by makeConnection and written back by
     * setConnection.
     */
    public static class Connection {
        /**
         * Prefered connection type.
         */
        public static final String KEY_CONNECTION_TYPE = "cfg_connection_connection_type";

        /**
         * PNA IP or DNS entry
         */
        public static final String KEY_DST_NAME = "cfg_connection_dst_name";

        /**
         * PNA Port
         */
        public static final String KEY_DST_PORT = "cfg_connection_dst_port";

        /**
         * Time out for an inactive connection
         */
        public static final String KEY_TIMEOUT = "cfg_connection_timeout";

        /**
         * MAC Address of a device to connect to
         */
        public static final String KEY_DEVICE_MAC = "cfg_connection_device_mac";

        /**
         * Name of a device to connect to
         */
        public static final String KEY_DEVICE_NAME = "cfg_connection_device_name";


        /**
         * The ids are persisted under KEY_CONNECTION_TYPE. Renumbering them would change how
         * stored settings are read back.
         */
        public enum Type {
            TCPIP(1),
            EXTERNAL(4);

            private final int mValue;

            Type(int aValue) {
                mValue = aValue;
            }

            public int id() {
                return mValue;
            }

            /**
             * Any id other than TCPIP's 1 maps to EXTERNAL. That includes 4, but also unknown
             * values such as 0 or 2.
             */
            public static Type fromId(int anId) {
                if (anId == Type.TCPIP.id())
                    return Type.TCPIP;
                return Type.EXTERNAL;
            }
        }

        public Type ConnectionType;
        public String DstName;
        public int DstPort;
        public int Timeout;
        public String DeviceMac;
        public String DeviceName;

        @NonNull
        @Override
        public String toString() {
            // ConnectionType must be set before calling this, because its id() is read.
            return "[ConnectionType=" + ConnectionType.id() + ",DstName=" + DstName + ",DstPort=" + DstPort + ",Timeout=" + Timeout + ",DeviceMac=" + DeviceMac + ",DeviceName=" + DeviceName + "]";
        }

        /**
         * Default Host address.
         */
        public static final String DST_NAME = "203.0.113.10";

        /**
         * Default Host Port.
         */

        public static final int DST_PORT = 4501;

        /**
         * Default Timeout.
         */
        public static final int DST_TIMEOUT = 20000;

        private static Connection.Type initConnectionType() {

            // The IMEI is read only after isImeiValid() passes. Only this exact IMEI selects
            // EXTERNAL; every other device gets TCPIP.
            if ((DeviceIdentification.get().isImeiValid() && DeviceIdentification.get().getImei().equals("999999999999GGL")))
                return Connection.Type.EXTERNAL;

            return Connection.Type.TCPIP;
        }

        /**
         * Returns the default connection guessed by the imei.
         * The "testing" imei leans to the external connection,
         * otherwise it's the TCPIP connection.
         *
         * @return the default connection
         */
        public static Connection getDefaultConnection () {
            return makeConnection( initConnectionType() );
        }

        /**
         * Returns the configured Connection.
         *
         * @return the configured connection
         */
        @NonNull
        public static Connection getConnection() {
            // The IMEI-based default applies only while KEY_CONNECTION_TYPE has never been stored.
            // After that, the stored id decides.
            return makeConnection( Connection.Type.fromId(preferences.getInt(KEY_CONNECTION_TYPE, initConnectionType().id())));
        }

        /**
         * Only the type comes from the argument. Host, port, timeout, MAC and name are always read
         * from storage, falling back to the defaults above. So getDefaultConnection() still
         * returns any stored host and port.
         */
        public static Connection makeConnection ( Connection.Type aType ) {

            Connection xConnection = new Connection();

            xConnection.ConnectionType = aType;
            xConnection.DstName = preferences.getString(KEY_DST_NAME, DST_NAME);
            xConnection.DstPort = preferences.getInt(KEY_DST_PORT, DST_PORT);
            xConnection.Timeout = preferences.getInt(KEY_TIMEOUT, DST_TIMEOUT);
            // An unset MAC or device name comes back as an empty string, not null.
            xConnection.DeviceMac = preferences.getString(KEY_DEVICE_MAC, "");
            xConnection.DeviceName = preferences.getString(KEY_DEVICE_NAME, "");

            return xConnection;
        }

        /**
         * Writes the passed Connection as application setting.
         *
         * @param aConnection as Connection
         */
        public static void setConnection(Connection aConnection) {
            // All six fields go into one editor and are applied together, so readers never see a
            // mix of old and new values. ConnectionType must be non-null, because its id() is
            // stored.
            SharedPreferences.Editor xEditor = preferences.edit();

            xEditor.putInt(KEY_CONNECTION_TYPE, aConnection.ConnectionType.id());
            xEditor.putString(KEY_DST_NAME, aConnection.DstName);
            xEditor.putInt(KEY_DST_PORT, aConnection.DstPort);
            xEditor.putInt(KEY_TIMEOUT, aConnection.Timeout);
            xEditor.putString(KEY_DEVICE_MAC, aConnection.DeviceMac);
            xEditor.putString(KEY_DEVICE_NAME, aConnection.DeviceName);

            xEditor.apply();
        }

        /**
         * The numbers are persisted under KEY_DISPLAY_CONNECTION_STATE.
         */
        public enum ExternalConnectionState {
            CONNECTED(0),
            DISCONNECTED(1),
            FORCED_CONNECTION(2);

            /**
             * Unknown ids fall back to FORCED_CONNECTION, while an unset key reads as CONNECTED
             * (0) through the getter below.
             */
            public static ExternalConnectionState fromPna(int anId) {
                for (ExternalConnectionState xIter : values()) {
                    if (xIter.mState == anId)
                        return xIter;
                }
                return ExternalConnectionState.FORCED_CONNECTION;
            }
            private final int mState;
            ExternalConnectionState(int aState) {
                mState = aState;
            }
        }

        public static final String KEY_DISPLAY_CONNECTION_STATE = "cfg_display_connection_state";

        public static void setDisplayConnectionState(ExternalConnectionState aState) {
            // The raw state number is persisted, so the 0/1/2 numbering must stay stable.
            preferences.edit().putInt(KEY_DISPLAY_CONNECTION_STATE, aState.mState).apply();
        }

        public static ExternalConnectionState getDisplayConnectionState() {
            return ExternalConnectionState.fromPna(preferences.getInt(KEY_DISPLAY_CONNECTION_STATE, ExternalConnectionState.CONNECTED.mState));
        }
    }

    /**
     * Form settings, including per-parent sub-form keys.
     */
    public static class Forms {

        public static final String SPECIAL_SUB_FORM_PREF = "send_sub_forms";

        /**
         * Builds one key per parent id. For example, 42 gives "parent_4_sub_form_send_state.42".
         */
        public static String specialKeyFromParentPnf(long anId) {
            return "parent_4_sub_form_send_state." + anId;
        }

        private static final String SHOW_ALL_KEY = "pref_forms_show_all";
        public static boolean showAll () {
            return preferences.getBoolean( SHOW_ALL_KEY, false );
        }

        public static void showAll ( boolean aShowAll ) {
            preferences.edit().putBoolean( SHOW_ALL_KEY, aShowAll ).apply();
        }

        /**
         * The raw numbers are persisted, so they must stay stable.
         */
        public enum SendSubForms {
            ANYWAY(0),
            NEVER (1),
            ASK   (2);

            private final int mState;
            SendSubForms( int aState ) { mState = aState; }

            /**
             * Reads storage on every call. A stored value matching no constant falls back to
             * ANYWAY, the same as an unset key. The key name holds the enum's raw value, not a
             * boolean.
             */
            static private SendSubForms from () {
                final int xValue = preferences.getInt( SEND_SUB_FORMS_ANYWAY, ANYWAY.raw() );
                for ( SendSubForms xIter : SendSubForms.values() ) {
                    if (xIter.raw() == xValue) {
                        return xIter;
                    }
                }
                return ANYWAY;
            }

            public int raw ( ) { return mState; }
        }

        private static final String SEND_SUB_FORMS_ANYWAY = "pref_forms_send_sub_forms_anyway";

        public static SendSubForms sendSubForms () {
            return SendSubForms.from();
        }

        public static void sendSubForms ( SendSubForms aSendSubForms ) {
            preferences.edit().putInt(SEND_SUB_FORMS_ANYWAY, aSendSubForms.raw()).apply();
        }

    }

    /**
     * Manage the business logic preference settings for the Worktime Application.
     *
     */
    public static class Worktime {
        public static final String KEY_AUTO_LOGIN_PERSON_NAME  = "pref_auto_login_name";
        public static final String KEY_AUTO_LOGIN_PERSON_KEY  = "pref_auto_login_key";

        // number key input types
        public final static String KEY_NUMERIC_KEY_INPUT = "pref_worktime_numeric_key_type";

        // leave the worktime module after booking
        public final static String KEY_LEAVE_TO_MAIN_UI = "pref_worktime_leave_to_main_ui";

        /**
         * Preference setting for show the "Book without cost-center" button.
         */
        public final static String KEY_SHOW_BOOK_WITHOUT_CC = "pref_show_book_wo_cc";

        /**
         * Preference setting for the terminal mode
         */
        public final static String KEY_TERMINALMODE = "cfg_terminal_mode";

        /**
         * Preference setting to show the "always going" button.
         */
        public final static String KEY_SHOW_ALWAYS_GOING = "cfg_show_always_going_☺";

        /**
         * Preference setting to issue the "don't wait for responses" feature.
         */
        public final static String KEY_DO_NOT_WAIT_RESPONSES = "pref_wt_do_not_wait_for_responses";

        /**
         * Preference setting to issue the "wait for last booking response" feature.
         */
        public static final String KEY_WAIT_FOR_REAL_LAST_BOOKING = "pref_wt_wait_for_real_last_booking";

        /**
         * Preference setting, if a confirmation is needed.
         */
        public final static String KEY_CONFIRMATION = "pref_worktime_confirm_booking";

        /**
         * Preference setting to enable biometric authentication
         */
        public static final String KEY_USE_BIOMETRIC = "pref_lock_screen_biometric";
        /**
         * Preference to store the reset pin for the biometric login screen
         */
        public static final String KEY_BIOMETRIC_RESET_PIN  = "pref_biometric_reset_pin";

        /**
         * Preference setting to hide the booking history (PNA 86)
         */
        public static final String KEY_HIDE_HISTORY = "cfg_worktime_hide_history";

        /**
         * Hide or show the booking history
         *
         * @param aHide Set to {@code true} to hide
         */
        static public void setHideHistory(boolean aHide) {
            preferences.edit().putBoolean(KEY_HIDE_HISTORY, aHide).apply();
        }

        /**
         * Get the setting if the booking history is hidden
         *
         * @return {@code true} when the history is hidden
         */
        static public boolean getHideHistory() {
            return preferences.getBoolean(KEY_HIDE_HISTORY, false);
        }

        /**
         * Get the terminal mode setting
         *
         * @return {@code true} when the terminal mode is enabled
         */
        static public boolean getTerminalMode() {
            return preferences.getBoolean(KEY_TERMINALMODE, false);
        }

        /**
         * Enable/Disable the terminal relayed mode
         *
         * @param aEnable Set to {@code true} to enable
         */
        static public void setTerminalMode(boolean aEnable) {
            preferences.edit().putBoolean(KEY_TERMINALMODE, aEnable).apply();
        }

        /**
         * Get the setting if the "book without a cost-center" is shown
         *
         * @return The setting
         */
        static public boolean getShowBookWithoutCostcenter() {
            return preferences.getBoolean(KEY_SHOW_BOOK_WITHOUT_CC, true);
        }

        /**
         * Set the setting if the "book without a cost-center" is shown
         *
         * @param aShow Set to {@code true} to enable
         */
        static public void setShowBookWithoutCostcenter(boolean aShow) {
            preferences.edit().putBoolean(KEY_SHOW_BOOK_WITHOUT_CC, aShow).apply();
        }

        /**
         * Get the setting if the "book always going" is shown
         *
         * @return The setting
         */
        static public boolean getShowAlwaysGoing() {
            return preferences.getBoolean(KEY_SHOW_ALWAYS_GOING, true);
        }

        /**
         * Get the last logged in Pna person name
         *
         * @return The Pna person name
         */
        static public String getAutoLoginPersonName() {
            // Returns null, not an empty string, while nothing is stored.
            return preferences.getString(KEY_AUTO_LOGIN_PERSON_NAME, null);
        }

        /**
         * Set the last logged in Pna person name
         *
         * @param aAutoLoginPersonName The Pna person name
         */
        static public void setAutoLoginPersonName(String aAutoLoginPersonName) {
            preferences.edit().putString(KEY_AUTO_LOGIN_PERSON_NAME, aAutoLoginPersonName).apply();
        }

        /**
         * Get the last logged in Pna person key
         *
         * @return The Pna person key
         */
        static public String getAutoLoginPersonKey() {
            return preferences.getString(KEY_AUTO_LOGIN_PERSON_KEY, null);
        }

        /**
         * Set the last logged in Pna person key
         *
         * @param aAutoLoginPersonKey The Pna person key
         */
        static public void setAutoLoginPersonKey(String aAutoLoginPersonKey) {
            preferences.edit().putString(KEY_AUTO_LOGIN_PERSON_KEY, aAutoLoginPersonKey).apply();
        }
        /**
         * Is the auto login person key set ?
         */
        static public boolean isAutoLogin() {
            String xKey = getAutoLoginPersonKey();
            // An empty string counts as not set, the same as null.
            return xKey != null && ! xKey.isEmpty();
        }

        /**
         * Initialize the confirmation setting when it is not yet defined.
         * @param aDefaultData Producer of the default value
         */
        public static void confirmationInit( Producer<Boolean> aDefaultData )
        {
            // Runs only while the key is absent, so a value that was set explicitly is never
            // replaced by the default.
            if( ! preferences.contains(KEY_CONFIRMATION) )
            {
                boolean xIsActive;
                // Any Throwable from the producer, errors included, falls back to false, and that
                // false is then stored like a real default.
                try { xIsActive = aDefaultData.make(); } catch (Throwable xException) { xIsActive = false; }
                confirmation(xIsActive);
            }
        }

        /*
         * Is a confirmation needed for ... after login
         */
        public static boolean confirmation() {
            return preferences.getBoolean(KEY_CONFIRMATION, false);
        }

        /*
         * Set the need of a confirmation for ... after login
         */
        public static void confirmation( boolean aActive )
        {
            preferences.edit().putBoolean(KEY_CONFIRMATION, aActive).apply();
        }

        /**
         * Is the numeric key input active.
         *
         * @return if true then the numeric keys are used
         */
        static public boolean isNumericKeyInput() {
            return preferences.getBoolean(KEY_NUMERIC_KEY_INPUT, false);
        }

        /**
         * Leave the booking module automatically.
         *
         * @return if true then the main trip list is shown after booking
         */
        static public boolean leaveToMainUI() {
            return preferences.getBoolean(KEY_LEAVE_TO_MAIN_UI, true);
        }

        static public boolean waitForLastBooking() {
            return preferences.getBoolean( KEY_WAIT_FOR_REAL_LAST_BOOKING, false );
        }

        /**
         * Is the Biometric auth feature active.
         *
         * @return book restricted by biometric if true
         */
        static public boolean useBiometricAuth() {
            return preferences.getBoolean(KEY_USE_BIOMETRIC, false);
        }

        /**
         * Set the Biometric features.
         *
         * @param aEnabled If {@code true} then the biometric auth is active
         */
        static public void useBiometricAuth(boolean aEnabled) {
            preferences.edit().putBoolean(KEY_USE_BIOMETRIC, aEnabled).apply();
        }
        /**
         * Get the reset pin for the biometric login screen
         *
         * @return The reset pin, empty when not defined
         */
        static public String biometricResetPin() {
            // Returns an empty string, not null, while no pin is stored.
            return preferences.getString(KEY_BIOMETRIC_RESET_PIN, "");
        }

        /**
         * Set the reset pin for the biometric login screen
         *
         * @param aPin The reset pin
         */
        static public void biometricResetPin(String aPin) {
            preferences.edit().putString(KEY_BIOMETRIC_RESET_PIN, aPin).apply();
        }

        /**
         * Get the setting for "don't wait for responses" feature.
         */
        public static boolean doNotWaitForResponses() {
            return preferences.getBoolean(KEY_DO_NOT_WAIT_RESPONSES, false);
        }

        /**
         * Upgrade rule for pref_show_n_c_o_key -> pref_show_book_wo_cc
         *
         * @param aStatus   Flag upgrade
         * @param aBuild    For which build will be upgrade to
         */
        public static void migrateShowBookWithoutCostcenter(YellowFleetApp.UpgradeStatus aStatus, int aBuild)
        {
            // Runs only for an UPGRADE with aBuild at most 4069. Each time it runs, it overwrites
            // the current setting from the old key.
            if (aStatus == YellowFleetApp.UpgradeStatus.UPGRADE && aBuild <= 4069)
            {
                // HINT: convert the "don't show if != 0" to "show if == 0"
                final int xMode = preferences.getInt("pref_show_n_c_o_key", 0);
                // Old value 0, or an absent old key (read as 0), means show; any non-zero value
                // means hide. For example, 3 stores false.
                setShowBookWithoutCostcenter(xMode == 0);
            }
        }

        /**
         * Upgrade rule for auto logged in person key in key value store
         *
         * @param aStatus   Flag upgrade
         * @param aBuild    For which build will be upgrade to
         */
        public static void migrateAutoLoginPersonKey(YellowFleetApp.UpgradeStatus aStatus, int aBuild)
        {
            // Below 4072 the old key is copied without condition. If the old key is absent, null
            // is copied.
            if (aStatus == YellowFleetApp.UpgradeStatus.UPGRADE && aBuild < 4072)
            {
                setAutoLoginPersonKey(preferences.getString("pref_driverkey", null));
            }

            // At exactly 4072 the copy happens only when no non-empty key is set yet, so an
            // existing key is kept. This condition and the one above never both hold, so at most
            // one copy runs.
            if (aStatus == YellowFleetApp.UpgradeStatus.UPGRADE && aBuild == 4072)
            {
                if (!isAutoLogin())
                    setAutoLoginPersonKey(preferences.getString("pref_driverkey", null));
            }
        }
    }

    /**
     * GPS, telemetry and map settings.
     */
    public static class Gps {

        /**
         * Preference setting to disable the validation.
         */
        private final static String DISABLE_VALIDATION = "cfg_disable_validation";
        public static boolean disableValidation() {
            return preferences.getBoolean(DISABLE_VALIDATION, false);
        }

        private static final String KEY_SWITCH_TELEMETRIE = "cfg_switch_telemetrie";
        public static void telemetryIgnition(boolean aFlag) {
            ConfigurationManager.preferences.edit().putBoolean(KEY_SWITCH_TELEMETRIE, aFlag).apply();
        }
        public static boolean telemetryIgnition() {
            return ConfigurationManager.preferences.getBoolean(KEY_SWITCH_TELEMETRIE, false);
        }

        private static boolean gTelemetryLegacyMigrated = false;
        private final static String KEY_TELEMETRY_INTERVAL_MINUTES  = "cfg_gps_telemetry_interval_minutes";
        private final static String KEY_INTERVAL_MINUTES_LEGACY           = "cfg_gps_interval_minutes";
        private final static String KEY_INTERVAL_TELEMETRIE_ON_LEGACY     = "cfg_interval_telemetrie_on";
        /**
         * Returns the telemetry interval. On the first call in a process, it first moves any
         * legacy interval key into the current key.
         */
        public static int telemetryInterval() {
            if(! gTelemetryLegacyMigrated) {
                // Set before the migration runs, so the migration is tried at most once per
                // process, even if it fails partway.
                gTelemetryLegacyMigrated = true;
                // Migrate the legacy interval keys once into the current key.
                String[] xLegacyKeys = {KEY_INTERVAL_MINUTES_LEGACY, KEY_INTERVAL_TELEMETRIE_ON_LEGACY};
                boolean xHasLegacy = false;
                int xInterval = 0;

                // If both legacy keys exist, the later one in the array wins. For example, 10
                // under the first key and 15 under the second gives 15.
                for (int i = 0; i < xLegacyKeys.length; i++) {
                    if( ConfigurationManager.preferences.contains(xLegacyKeys[i]) ) {
                        xInterval = ConfigurationManager.preferences.getInt(xLegacyKeys[i], 0);
                        xHasLegacy = true;
                    } else {
                        // Absent keys are nulled here so that the removal loop below touches only
                        // keys that actually exist.
                        xLegacyKeys[i] = null;
                    }
                }

                if (xHasLegacy) {
                    final SharedPreferences.Editor xPrefs = ConfigurationManager.preferences.edit();

                    for (int i = 0; i < xLegacyKeys.length; i++) {
                        if (xLegacyKeys[i] != null) {
                            xPrefs.remove(xLegacyKeys[i]);
                        }
                    }
                    // The legacy keys are removed and the new key is written in one editor, so a
                    // later call never sees both. The stored value is clamped to
                    // 0..Integer.MAX_VALUE, so -5 is stored as 0.
                    xPrefs.putInt(KEY_TELEMETRY_INTERVAL_MINUTES, NumberCommon.clamp(xInterval, 0, Integer.MAX_VALUE)).apply();
                    return xInterval;
                } else {
                    return ConfigurationManager.preferences.getInt(KEY_TELEMETRY_INTERVAL_MINUTES, 0);
                }
            } else {
                return ConfigurationManager.preferences.getInt(KEY_TELEMETRY_INTERVAL_MINUTES, 0);
            }
        }

        public static void telemetryInterval(int aPriceMinutes) {
            // Negative values are stored as 0, as in the migration above.
            ConfigurationManager.preferences.edit().putInt(KEY_TELEMETRY_INTERVAL_MINUTES, NumberCommon.clamp(aPriceMinutes, 0, Integer.MAX_VALUE)).apply();
        }

        /**
         * The GPS position at ignition off.
         */
        private static final String KEY_GPS_IGNITION_OFF = "cfg_gps_ignition_off";
        public static void setGpsAtIgnitionOff(@Nullable GpsPoint aGpsPoint)
        {
            final SharedPreferences.Editor xPrefs = ConfigurationManager.preferences.edit();
            if (aGpsPoint == null)
                xPrefs.remove(KEY_GPS_IGNITION_OFF);
            else
                xPrefs.putString(KEY_GPS_IGNITION_OFF, aGpsPoint.toGpsString());
            // A removal and a write go through the same single apply(), so exactly one of them
            // happens.
            xPrefs.apply();
        }

        @Nullable
        public static GpsPoint getGpsPointAtIgnitionOff()
        {
            // An empty string here means nothing is stored. setGpsAtIgnitionOff(null) removes the
            // key, so both paths end in null.
            final String xData = ConfigurationManager.preferences.getString(KEY_GPS_IGNITION_OFF, "");
            if ( xData.isEmpty() )
                return null;

            return new GpsPoint(xData);
        }

        /**
         * Preference setting for GPS auto enable mode from user
         */
        private static final String KEY_GPS_MODE = "pref_gps_mode";

        public static boolean enabledByUser() {
            return ConfigurationManager.preferences.getBoolean(KEY_GPS_MODE, true);
        }

        public static void enabledByUser(boolean aEnabled) {
            ConfigurationManager.preferences.edit().putBoolean(KEY_GPS_MODE, aEnabled).apply();
        }

        /**
         * Preference setting for GPS auto disable approve workflow mode from user
         */
        private static final String KEY_APPROVAL_ON_DISABLE = "pref_gps_approval_on_disable";

        public static boolean approvalOnDisable () {
            return ConfigurationManager.preferences.getBoolean(KEY_APPROVAL_ON_DISABLE, false );
        }

        public static void approvalOnDisable ( boolean anEnabled ) {
            ConfigurationManager.preferences.edit().putBoolean( KEY_APPROVAL_ON_DISABLE, anEnabled).apply();
        }

        /**
         * Preference setting for MAP positioning mode from user
         */
        private static final String KEY_SHOW_OWN_LOCATION_ON_ROUTE = "cfg_gps_show_own_location_on_route";

        public static boolean showOwnLocationOnRoute() {
            return ConfigurationManager.preferences.getBoolean(KEY_SHOW_OWN_LOCATION_ON_ROUTE, false);
        }

        public static void showOwnLocationOnRoute(boolean aEnabled) {
            ConfigurationManager.preferences.edit().putBoolean(KEY_SHOW_OWN_LOCATION_ON_ROUTE, aEnabled).apply();
        }

        /**
         * Preference setting for MAP trip routing mode.
         * Default is {EXACT_MULTI_STOP}.
         */
        private static final String KEY_MAP_TRIP_ROUTING = "cfg_gps_map_trip_routing";

        /**
         * The raw numbers are persisted under KEY_MAP_TRIP_ROUTING.
         */
        public enum MapTripRouting {
            EXACT_WITH_ONE_TARGET(0),
            EXACT_MULTI_STOP(1),
            FREE_MULTI_STOP(2);

            private final int mType;
            MapTripRouting(int aType) { mType = aType; }

            /**
             * Unknown stored values fall back to EXACT_MULTI_STOP, the same as an unset key.
             */
            private static MapTripRouting from (final int aValue)
            {
                for (MapTripRouting xIter : MapTripRouting.values()) {
                    if (xIter.raw() == aValue) {
                        return xIter;
                    }
                }
                return EXACT_MULTI_STOP;
            }

            public int raw ( ) { return mType; }

            /**
             * This is the only way to tell a stored EXACT_MULTI_STOP from the unset default,
             * because get() returns the same constant for both.
             */
            public static boolean isDefined ()
            {
                return ConfigurationManager.preferences.contains(KEY_MAP_TRIP_ROUTING);
            }

            public static MapTripRouting get ()
            {
                final int xValue = ConfigurationManager.preferences.getInt(KEY_MAP_TRIP_ROUTING, EXACT_MULTI_STOP.raw());
                return from(xValue);
            }

            /**
             * Stores this constant's raw number. The 0/1/2 numbering is what is persisted.
             */
            public void set ( )
            {
                ConfigurationManager.preferences.edit().putInt(KEY_MAP_TRIP_ROUTING, mType).apply();
            }
        }

        /**
         * Preference setting for the BCR scan background service.
         */
        private static final String KEY_USE_ALTERNATE_BCR_LOADING = "cfg_gps_use_alternate_bcr_loading";

        /**
         * The default applies only while nothing is stored and depends on the running SDK. An
         * unset value therefore changes when the OS is upgraded, while an explicit value stays
         * fixed.
         */
        public static boolean alternateBCRLoading ( ) {
            // Default is ON from Android 14 on.
            return ConfigurationManager.preferences.getBoolean(KEY_USE_ALTERNATE_BCR_LOADING,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
        }

        public static void alternateBCRLoading ( boolean aState ) {
            ConfigurationManager.preferences.edit().putBoolean(KEY_USE_ALTERNATE_BCR_LOADING, aState).apply();
        }

    }
    /**
     * Preference setting for start up actions.
     */
    public static class StartAction {
        public static final String ACTION_SHUTDOWN = "cfg_start_action_shutdown";
        public static final String ACTION_CLEAR_MESSAGE_QUEUE = "cfg_start_action_clear_message_queue";
        public static final String ACTION_FACTORY_RESET = "cfg_start_action_factory_reset";

        /**
         * commit() writes to disk before returning and reports success. With apply(), the flag
         * could still be unwritten if the process ends right after. It blocks the calling thread.
         */
        public static boolean setStartAction ( final String aAction, final boolean aIsActive )
        {
            // HINT: Using commit() to persist the flag synchronously.
            return preferences.edit().putBoolean(aAction, aIsActive).commit();
        }

        public static boolean getStartAction (final String aAction, boolean aDefault)
        {
            return preferences.getBoolean(aAction, aDefault);
        }

    }

    /**
     * Preference setting for phone number detection.
     */
    public static class Phone {
        public static final String KEY_DETECT_NUMBERS = "pref_detect_phone_numbers";

        /**
         * Enable the number detection when not yet defined.
         */
        public static void initDetection() {
            // Same pattern: enables detection once, without overriding a stored choice.
            // getNumberDetection() returns false until this or a setter has run.
            if( ! preferences.contains(KEY_DETECT_NUMBERS) )
                setNumberDetection(true);
        }

        public static void setNumberDetection(boolean aEnabled) {
            SharedPreferences.Editor xEditor = preferences.edit();
            xEditor.putBoolean(KEY_DETECT_NUMBERS, aEnabled);
            xEditor.apply();
        }

        public static boolean getNumberDetection() {
            return preferences.getBoolean(KEY_DETECT_NUMBERS, false);
        }
    }

    /**
     * Preference settings for orders.
     */
    public static class Order {
        public static final String KEY_ENABLE_CREATION = "cfg_order_enablecreation";
        public static final String KEY_ENABLE_SORT = "cfg_order_enable_sort";
        public static final String KEY_WORKFLOW_SORT_MODE = "cfg_workflow_sort_mode";
        public static final String KEY_FORCE_ORDER_VIEW = "cfg_force_order_view";
        public static final String KEY_FORMAT_DESTINATION = "cfg_order_format_destination";
        public static final String KEY_FORMAT_SUBTITLE = "cfg_order_format_subtitle";
        public static final String KEY_FORMAT_TITLE = "cfg_order_format_title";
        public static final String KEY_NATIVE_FONT_SIZE_TOUR_UI = "cfg_native_font_size_tour_ui";
        public static final String KEY_SEND_FINAL_STATE = "cfg_send_final_state";
        private static final String KEY_SHOW_DESCRIPTION = "cfg_show_button_description";
        private static final String KEY_SHOW_ORDER_ADDRESS = "cfg_show_order_address";
        public static final String KEY_STANDARD_FORM = "cfg_order_standardform";

        public static boolean getForceOrderView() {
            return preferences.getBoolean(KEY_FORCE_ORDER_VIEW, false);
        }

        public static boolean getSendFinalState() {
            return preferences.getBoolean(KEY_SEND_FINAL_STATE, false);
        }

        public static boolean getShowDescription() {
            return preferences.getBoolean(KEY_SHOW_DESCRIPTION, false);
        }

        /**
         * Flips the stored value. An unset key counts as false, so the first toggle stores true.
         */
        public static void toggleShowDescription() {
            boolean xShow = getShowDescription();
            SharedPreferences.Editor xEditor = preferences.edit();
            xEditor.putBoolean(KEY_SHOW_DESCRIPTION, !xShow);
            xEditor.apply();
        }

        public static boolean getShowOrderAddress() {
            return preferences.getBoolean(KEY_SHOW_ORDER_ADDRESS, false);
        }

        /**
         * Same as above: the first toggle on an unset key stores true.
         */
        public static void toggleShowOrderAddress() {
            boolean xShow = getShowOrderAddress();
            SharedPreferences.Editor xEditor = preferences.edit();
            xEditor.putBoolean(KEY_SHOW_ORDER_ADDRESS, !xShow);
            xEditor.apply();
        }

        public static void setStandardCustomForm(int aForm) {
            SharedPreferences.Editor xEditor = preferences.edit();
            xEditor.putInt(KEY_STANDARD_FORM, aForm);
            xEditor.apply();
        }

        public static int getStandardCustomForm() {
            return preferences.getInt(KEY_STANDARD_FORM, 0);
        }

        public static void setEnableCreation(boolean aEnable) {
            SharedPreferences.Editor xEditor = preferences.edit();
            xEditor.putBoolean(KEY_ENABLE_CREATION, aEnable);
            xEditor.apply();
        }

        public static boolean getEnableCreation() {
            return preferences.getBoolean(KEY_ENABLE_CREATION, false);
        }

        public static String getFormatTitle() {
            return preferences.getString(KEY_FORMAT_TITLE, "");
        }

        public static String getFormatSubtitle() {
            return preferences.getString(KEY_FORMAT_SUBTITLE, "");
        }

        public static String getFormatDestination() {
            return preferences.getString(KEY_FORMAT_DESTINATION, "");
        }

        public static void setFormatTitle(String aFormat) {
            // commit() writes synchronously on the calling thread, and its result is ignored. The
            // two setters below do the same.
            preferences.edit().putString(KEY_FORMAT_TITLE, aFormat).commit();
        }

        public static void setFormatSubtitle(String aFormat) {
            preferences.edit().putString(KEY_FORMAT_SUBTITLE, aFormat).commit();
        }

        public static void setFormatDestination(String aFormat) {
            preferences.edit().putString(KEY_FORMAT_DESTINATION, aFormat).commit();
        }

        public static boolean nativeFontSizeTourUI() {
            return preferences.getBoolean(KEY_NATIVE_FONT_SIZE_TOUR_UI, true);
        }

        /**
         * The sort mode of the order list, a WorkFlowSortMode code (0..5).
         */
        public static int getWorkFlowSortMode() {
            return preferences.getInt(KEY_WORKFLOW_SORT_MODE, 0);
        }

        public static void setWorkFLowSortMode(int aMode) {
            preferences.edit().putInt(KEY_WORKFLOW_SORT_MODE, aMode).apply();
        }

        /**
         * Whether the driver may sort the order list.
         */
        public static boolean getEnableSortOrderList() {
            return preferences.getBoolean(KEY_ENABLE_SORT, true);
        }

        public static void setEnableSortOrderList(boolean aEnable) {
            preferences.edit().putBoolean(KEY_ENABLE_SORT, aEnable).apply();
        }
    }

    /**
     * A value holder for the logging settings, read and written as a pair.
     */
    public static class Logging {
        private static final String  KEY_ENABLE = "cfg_logging_enable";
        private static final String  KEY_LEVEL  = "cfg_logging_level";

        public boolean Enable;
        public int     Level;

        /**
         * Writes the passed structure as application setting.
         *
         * @param aLogging Logging settings
         */
        public static void setLogging(Logging aLogging) {
            SharedPreferences.Editor xEditor = preferences.edit();

            // Both values are applied together in one editor.
            xEditor.putBoolean(KEY_ENABLE, aLogging.Enable);
            xEditor.putInt(KEY_LEVEL,  aLogging.Level);

            xEditor.apply();
        }

        /**
         * Returns the configured logging settings.
         */
        public static Logging getLogging() {
            Logging xLogging = new Logging();

            // With nothing stored, logging is disabled at level 0.
            xLogging.Enable = preferences.getBoolean(KEY_ENABLE, false);
            xLogging.Level = preferences.getInt(KEY_LEVEL, 0);
            return xLogging;
        }

        @NonNull
        @Override
        public String toString() {
            return "[Enable=" + Enable + ",Level=" + Level + "]";
        }

    }

    /**
     * Preference settings for Pna related notifications.
     */
    public static class Notifications {

        /**
         * Preference setting for notification style.
         */
        public static final String KEY_NOTI_STYLE = "pref_notification_style";

        /**
         * The ids are persisted under KEY_NOTI_STYLE.
         */
        public enum Style {
            FULLSCREEN(0),
            ANDROID(1),
            SMART(2);

            private final int mID;
            Style (int aID ) { mID = aID; }
            public int id() { return mID; }
            /**
             * Unknown ids fall back to ANDROID.
             */
            public static Style from(int anID) {
                for (Style xStyle : Style.values()) {
                    if ( xStyle.id() == anID )
                        return xStyle;
                }
                return ANDROID;
            }
        }

        /**
         * Stores the given default only when no style was ever stored, so a user choice survives
         * later calls.
         */
        public static void initStyle(Style aDefault)
        {
            if( ! preferences.contains(KEY_NOTI_STYLE) )
                setStyle(aDefault);
        }

        public static void setStyle(Style aStyle)
        {
            preferences.edit().putInt(KEY_NOTI_STYLE, aStyle.id()).apply();
        }

        public static Style getStyle()
        {
            // An unset key reads as FULLSCREEN, but a stored id matching no style becomes ANDROID
            // in from(). The two fallbacks differ.
            int xID = preferences.getInt( KEY_NOTI_STYLE, Style.FULLSCREEN.id() );
            return Style.from(xID);
        }

        /**
         * Preference setting for TimeLimit
         */
        public final static String KEY_TIMELIMIT = "pref_timelimit";

        /**
         * Preference setting for SpeedLimit
         */
        public final static String KEY_SPEEDLIMIT = "pref_speedlimit";

        public int TimeLimit;

        public int SpeedLimit;

        @NonNull
        @Override
        public String toString() {
            return "[TimeLimit=" + TimeLimit + ",SpeedLimit=" + SpeedLimit + "]";
        }

        /**
         * Writes the passed Notifications as application setting.
         *
         * @param aNotifications as Notifications
         */
        public static void setNotifications(Notifications aNotifications) {
            SharedPreferences.Editor xEditor = preferences.edit();

            xEditor.putInt(KEY_TIMELIMIT,  aNotifications.TimeLimit);
            xEditor.putInt(KEY_SPEEDLIMIT, aNotifications.SpeedLimit);

            xEditor.apply();
        }

        /**
         * Writes the passed Notifications as application setting. Converting values in integers.
         *
         * @param aTimeLimit as int
         * @param aSpeedLimit as int
         */
        public static void setNotifications(int aTimeLimit, int aSpeedLimit) {
            // Wraps the two values and writes them together through the overload above, in a
            // single apply().
            Notifications xNotifications = new Notifications();

            xNotifications.TimeLimit = aTimeLimit;
            xNotifications.SpeedLimit = aSpeedLimit;
            setNotifications(xNotifications);
        }

        /**
         * Returns the configured Notifications.
         */
        public static Notifications getNotifications() {
            Notifications xNotifications = new Notifications();

            // With nothing stored, the defaults are 25 for the time limit and 40 for the speed
            // limit.
            xNotifications.TimeLimit = preferences.getInt(KEY_TIMELIMIT, 25);
            xNotifications.SpeedLimit = preferences.getInt(KEY_SPEEDLIMIT, 40);
            return xNotifications;
        }
    }

    /**
     * Settings for inventory flow.
     */
    public static class Inventory {
        private static final String KEY_LAST_SYNC_REQUEST    = "cfg_update_last_synchronization_request";
        private static final String KEY_LAST_SYNC_RESPONSE    = "cfg_update_last_synchronization_response";

        /**
         * Write the time of the last sending request.
         */
        public static void lastSyncRequest(long anInventoryTime) {ConfigurationManager.preferences.edit().putLong(KEY_LAST_SYNC_REQUEST, anInventoryTime).apply();}

        /**
         * The time of the last sending request.
         */
        public static long lastSyncRequest() {
            // 0 while no request time has ever been written.
            return ConfigurationManager.preferences.getLong(KEY_LAST_SYNC_REQUEST, 0);
        }

        /**
         * Write the time of the last sending Response.
         */
            public static void lastSyncResponse(long anInventoryTime) {ConfigurationManager.preferences.edit().putLong(KEY_LAST_SYNC_RESPONSE, anInventoryTime).apply();}

        /**
         * The time of the last sending Response.
         */
        public static long lastSyncResponse() {
            // 0 while no response time has ever been written.
            return ConfigurationManager.preferences.getLong(KEY_LAST_SYNC_RESPONSE, 0);
        }

    }

    /**
     * Shared by every nested class below. It is set once, when the outer class is first
     * initialized, so the application context must be available before any getter or setter here
     * runs. Reading a KEY_ string constant does not initialize the class, because those are
     * compile-time constants.
     */
    static final SharedPreferences preferences;

    static {
        // The default preferences file is the same one that preference screens bound to these KEY_
        // names read and write, so those screens and this class see the same values.
        preferences = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
    }

}
