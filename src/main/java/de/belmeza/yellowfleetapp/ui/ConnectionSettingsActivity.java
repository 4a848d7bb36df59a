/*
 * Guards the connection settings behind a challenge lock, then shows a preference screen for them.
 * On a fresh start, or on a restore while still locked, a lock view shows a random number. The
 * correct answer is the number's first two digits times 16. Any wrong or unreadable answer shows a
 * new number. The lock state and number survive rotation through the instance-state bundle. Once
 * unlocked, the nested fragment shows the connection type and server. It opens dialogs that
 * restart the connection with a new type or host and port, or that show and save the connection
 * log. The fragment refreshes its summaries when the stored type changes.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.ConnectionLog;
import de.belmeza.yellowfleetapp.communication.ConnectionRestartTask;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.RandomUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.InvalidPropertiesFormatException;
import java.util.Objects;

public class ConnectionSettingsActivity extends BaseActivity {

    private final static String TAG = "ConnectionSettingsA";

    /**
     * These three are set only by showLockScreen. They stay null when the activity is restored in
     * the unlocked state.
     */
    private FrameLayout mFragmentFrame;
    private TextView mIdentifierNr;
    private EditText mPassword;

    private final String LOCKED_KEY = "locked_key";

    /**
     * Starts locked; it turns false only after a correct answer in onClick and is carried across
     * recreation in onSaveInstanceState.
     */
    private boolean locked = true;
    private int rNumber;
    private final String R_NUMBER_KEY = "r_number_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Gespeicherten Zustand wiederherstellen
        if (savedInstanceState != null) {
            locked = savedInstanceState.getBoolean(LOCKED_KEY);
            rNumber = savedInstanceState.getInt(R_NUMBER_KEY);
        } else {
            // Beim ersten Aufrufen eine neue Zufallszahl generieren - Wird bei falschem Passwort neu generiert
            rNumber = RandomUtils.getRandomNumber(4, true);
        }

        setContentView(R.layout.activity_container);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Wenn die Activity neu bzw. verriegelt ist, ist ein Sperrbildschirm anzuzeigen
        if (savedInstanceState == null)
            showLockScreen();
        else if (locked)
            showLockScreen();
    }

    // Zeigt den Sperrbildschirm an
    private void showLockScreen(){
        // The lock view is added on top of the shared fragment container, which is why a correct
        // answer clears the container before replacing its content.
        mFragmentFrame = (FrameLayout) findViewById(R.id.fragmentXml);
        View view = View.inflate(this, R.layout.view_lock, null);
        mFragmentFrame.addView(view);

        mIdentifierNr = (TextView) findViewById(android.R.id.text1);
        mPassword = (EditText) findViewById(android.R.id.input);

        mIdentifierNr.setText(getString(R.string.identifier_password, rNumber));
        // The number is also stored as the view's tag, and onClick reads it from there.
        mIdentifierNr.setTag(rNumber);
    }

    /**
     * Handles the unlock button, presumably wired from the lock layout's XML. Every failure,
     * including a wrong answer, ends in the single catch block, which toasts and issues a new
     * challenge.
     */
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case android.R.id.button1:

                    // Takes the first two characters of the number's text and multiplies by 16.
                    // For example, 4729 gives "47" and 47 × 16 = 752. A number with fewer than two
                    // characters throws here and is handled as a wrong answer.
                    int pw = Integer.parseInt(mIdentifierNr.getTag().toString().substring(0, 2)) * 16;
                    // Non-numeric or empty input throws NumberFormatException, which is also
                    // treated as a wrong answer.
                    int pwEdit = Integer.parseInt(mPassword.getText().toString().trim());

                    if (pw == pwEdit) {
                        GraphicHelper.keyboardHide(this, mPassword);
                        if (mFragmentFrame != null) {
                            mFragmentFrame.removeAllViews();
                        }

                        locked = false;

                        getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                                .replace(R.id.fragmentXml, new ConnectionSettingsFragment()).commit();
                    } else {
                        // A plain exception is thrown so that a mismatch goes through the same
                        // reset path as a parse failure.
                        throw new Exception();
                    }

                    break;
                default:
                    // Empty
                    break;
            }
        } catch (Exception e) {
            Logger.get().a(TAG, "onClick()", e);
            AppUtils.toast(R.string.password_invalid, true);

            // Each failed attempt gets a new number, so an earlier answer cannot be reused.
            rNumber = RandomUtils.getRandomNumber(4, true);

            mIdentifierNr.setText(getString(R.string.identifier_password, rNumber));
            mIdentifierNr.setTag(rNumber);

            mPassword.setText("");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Zustand für die Wiederherstellung sichern
        outState.putBoolean(LOCKED_KEY, locked);
        outState.putInt(R_NUMBER_KEY, rNumber);

        super.onSaveInstanceState(outState);
    }

    //------------------------------------------------------------------------//

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up closes the activity directly instead of going through the back dispatcher.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class ConnectionSettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private static final String TAG = "ConnectionSettingsF";

        private final static String HTTP = "API";
        private final static String TCP = "GPRS / WIFI";

        /**
         * Left empty because the preferences are loaded in onCreate instead.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loaded after super.onCreate, which creates the preference manager the XML is
            // inflated into.
            addPreferencesFromResource(R.xml.pref_connection_settings);
        }

        @Override
        public void onPause() {
            // Unregistering here balances the registration in onResume, so changes are heard only
            // while the screen is in the foreground.
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();

            try {
                // The listener is registered before the summaries are filled in; a failure in any
                // step is logged and leaves the rest of the screen as it is.
                Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);

                // Verbindungstyp
                setConnectionType();
                // GPRS
                setGprs();
            } catch (Exception e) {
                Logger.get().e(TAG, "onResume()", e);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger.get().d(TAG, "onSharedPreferenceChanged() " + key);

            // Only a change to the stored connection type refreshes the summaries; the server
            // summary is refreshed too, since the type change can come with new server values.
            if ("cfg_connection_connection_type".equals(key)) {
                setConnectionType();
                setGprs();
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            Logger.get().d(TAG, "onPreferenceTreeClick() Key: " + preference.getKey());

            switch (preference.getKey()) {
                case "pref_connection_type":
                    clickConnectionType();
                    break;

                case "pref_information_gprs":
                    clickGprs();
                    break;

                case "pref_support_connection_log":

                    clickConnectionLog();
                    break;

                default:
                    return super.onPreferenceTreeClick(preference);
            }

            // Returning true marks the three handled keys as consumed, so the base class does no
            // extra handling for them.
            return true;
        }

        private void clickConnectionType() {
            Logger.get().d(TAG, "clickConnectionType()");

            final ConfigurationManager.Connection connection = ConfigurationManager.Connection.getConnection();

            // The list order sets the dialog indices: TCP at 0 and HTTP (API) at 1.
            ArrayList<String> values = new ArrayList<>(Arrays.asList(TCP, HTTP));

            // Stays 0, preselecting TCP, when the current type is neither TCPIP nor EXTERNAL.
            int valueIndex = 0;

            switch (connection.ConnectionType) {
                case TCPIP:
                    valueIndex = values.indexOf(TCP);
                    break;

                case EXTERNAL:
                    valueIndex = values.indexOf(HTTP);
                    break;
            }

            // Request code 2 links this dialog to its result callback. The callback gets the
            // fragment instance from the dialog machinery, not this one, so it still works after
            // the fragment is recreated.
            BaseDialogInline.advance(this, 2,
                            new BaseDialog.Builder(this)
                                    .setSingleChoiceList(false, values.toArray(new String[0]), valueIndex)
                                    .setNegativeButton(android.R.string.cancel)
                                    .setTitle(R.string.connection_settings)
                                    .setCancelable(false),
                            (fragment, dialogInlineResult) -> {
                               // ACTION_INPUT: Auswahl in der Liste
                               if (dialogInlineResult.action() == BaseDialog.ACTION_INPUT) {
                                   // The content is the chosen label, which handleConnectionChange
                                   // maps back to a connection type.
                                   fragment.handleConnectionChange(dialogInlineResult.content());
                               }
                            })
                    .showForResult(this, 2);
        }

        /**
         * Shows the stored type as the summary. A missing preference causes requireNonNull to
         * throw, and that is logged instead of crashing onResume.
         */
        private void setConnectionType() {
            try {
                final ConfigurationManager.Connection connection = ConfigurationManager.Connection.getConnection();

                switch (connection.ConnectionType) {
                    case TCPIP:
                        Objects.<Preference>requireNonNull(findPreference("pref_connection_type")).setSummary("TCP/IP");
                        break;

                    case EXTERNAL:
                        Objects.<Preference>requireNonNull(findPreference("pref_connection_type")).setSummary("API");
                        break;

                    default:
                        Objects.<Preference>requireNonNull(findPreference("pref_connection_type")).setSummary(R.string.unknown);
                        break;
                }
            } catch (Exception e) {
                Logger.get().a(TAG, "setConnectionType()", e);
            }
        }

        private void clickGprs() {
            Logger.get().d(TAG, "clickGprs()");

            final ConfigurationManager.Connection connection = ConfigurationManager.Connection.getConnection();

            // The dialog is pre-filled as "host:port", the same format that handleGprs expects to
            // parse back.
            final String gprs = connection.DstName + ":" + connection.DstPort;

            BaseDialogInline.advance(this, 1,
                            new BaseInputDialog.Builder(this).setInputValue(gprs)
                                    .setScanButtons(0)
                                    .setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel).setNeutralButton(R.string.reset)
                                    .setTitle(R.string.gprs),
                            (fragment, result) -> {
                                fragment.handleGprs(result.action(), result.content());
                            })
                    .showForResult(this, 1);
        }

        /**
         * Builds a new connection object and does not edit the current one, so every field not set
         * here keeps the Connection class's defaults. The timeout is 20 × 1000 = 20000, and the
         * type is forced to TCPIP.
         */
        private void changeGprs(String dst, int port) {
            final ConfigurationManager.Connection connection = new ConfigurationManager.Connection();

            connection.DstName = dst;

            connection.DstPort = port;
            connection.Timeout = 20 * 1000;
            connection.ConnectionType = ConfigurationManager.Connection.Type.TCPIP;

            ConfigurationManager.Connection.setConnection(connection);

            // Reads back the stored connection, and the restart runs only if the stored type
            // really is TCPIP after saving.
            if (ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.TCPIP) {
                ConnectionRestartTask.processAsync(null, null);
            }
        }

        private void setGprs() {
            try {
                final ConfigurationManager.Connection connection = ConfigurationManager.Connection.getConnection();
                final Preference preference = findPreference("pref_information_gprs");
                if (preference != null) {
                    preference.setSummary(connection.DstName + ":" + connection.DstPort);
                }
            } catch (Exception e) {
                Logger.get().a(TAG, "setGprs()", e);
            }
        }

        private void clickConnectionLog() {
            Logger.get().d(TAG, "clickConnectionLog()");
            try {

                // An empty log changes the dialog: it shows a placeholder message, is not
                // fullscreen and has no save button.
                final String log = ConnectionLog.getLogContent(this.getContext());

                final BaseDialog.Builder builder = new BaseDialog.Builder(this)
                        .setTitle(R.string.connection_log)
                        .setMessage(log.isEmpty() ? getString(R.string.empty_history) : log)
                        .setPositiveButton(android.R.string.ok)
                        .setCancelable(false)
                        .setFullscreen(!log.isEmpty());

                if (!log.isEmpty()) {
                    builder.setNeutralButton(R.string.save);
                }

                BaseDialogInline.advance(this, 3, builder, (fragment, result) -> {
                            // ACTION_NEUTRAL: Neutraler Button (Speichern)
                            if (result.action() == BaseDialog.ACTION_NEUTRAL) {
                                // Saved only when the neutral button exists, which is only for a
                                // non-empty log.
                                ConnectionLog.saveToDiskT(fragment.requireContext(), StorageUtils.StoragePath.ROOT.fullPath().getAbsolutePath());
                            }
                        })
                        .showForResult(this, 3);

            } catch (Exception e) {
                Logger.get().a(TAG, "clickConnectionLog()", e);
            }
        }

        // ACTION_POSITIVE: Positiver Button, ACTION_NEUTRAL: Neutraler Button (Zurücksetzen)
        private void handleGprs(int action, String content) {
            if (action == BaseDialog.ACTION_POSITIVE) {
                try {
                    // The -1 limit keeps trailing empty parts. So "host:" gives two parts with an
                    // empty port, rejected below, and "a:b:c" gives three parts, rejected as a
                    // format error.
                    String[] parts = content.split(":", -1);
                    if (parts.length != 2)
                        throw new InvalidPropertiesFormatException(getString(R.string.invalid_gprs_format));

                    parts[0] = parts[0].trim();
                    parts[1] = parts[1].trim();

                    // An empty or "0" port is rejected. A non-numeric port instead fails in
                    // parseInt, falls to the general catch and shows the saving-error toast.
                    if (parts[1].equals("") || parts[1].equals("0"))
                        throw new InvalidPropertiesFormatException(getString(R.string.invalid_gprs_port));

                    changeGprs(parts[0], Integer.parseInt(parts[1]));
                } catch (InvalidPropertiesFormatException e) {
                    Logger.get().a(TAG, "clickGprs()");
                    AppUtils.toast(e.getMessage(), false);
                } catch (Exception e) {
                    Logger.get().w(TAG, "clickGprs()");
                    AppUtils.toast(R.string.settings_saving_error, true);
                } finally {
                    // The summary is refreshed on success and on failure, so it always shows the
                    // stored values, not what was typed.
                    setGprs();
                }
            } else if (action == BaseDialog.ACTION_NEUTRAL) {
                try {
                    // The reset button saves the built-in default host and port through the same
                    // path as a manual entry.
                    changeGprs("203.0.113.10", 4501);
                } catch (Exception e) {
                    Logger.get().w(TAG, "clickGprs()", e);
                    AppUtils.toast(R.string.settings_saving_error, true);
                } finally {
                    setGprs();
                }
            }
        }

        private void handleConnectionChange(String content) {
            // Any label other than the TCP one maps to EXTERNAL, so only the two listed labels can
            // arrive here.
            ConnectionRestartTask.processAsync(null, (content.equals(TCP) ? ConfigurationManager.Connection.Type.TCPIP : ConfigurationManager.Connection.Type.EXTERNAL));
        }
    }
}
