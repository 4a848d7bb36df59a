/*
 * Turns an NFC read result, made of an error code, a tag id and a list of record strings, into a
 * MIME type and a payload string, and answers checks against them. Both constructors funnel into
 * init. The Intent constructor falls back to NFC_ERROR with an empty id and list when the
 * "param_result" parcelable cannot be read. isValid, isAllowed and test judge the error code and
 * type, and test shows toasts and can relaunch NfcReaderActivity for another try. getResult and
 * getCleanedResult return either the tag id with colons removed and uppercased, or the payload,
 * optionally stripped of NUL characters and passed through input filters.
 */
package de.belmeza.yellowfleetapp.core.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.InputFilterUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.nfc.NfcError;
import de.belmeza.yellowfleetapp.nfc.NfcReaderActivity;
import de.belmeza.yellowfleetapp.nfc.NfcResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NfcResultParser {
    private static final String TAG = "NfcResult";
    private int mErrorCode;
    private String mId;
    /**
     * Empty when the first record carries no "|" type prefix.
     */
    private String mType;
    private String mData;

    public NfcResultParser(int errorCode, String id, List<String> list) {
        init(errorCode, id, list);
    }

    public NfcResultParser(Intent intent) {
        int errorCode = NfcError.NFC_ERROR.getErrorCode();
        String id = "";
        ArrayList<String> list = new ArrayList<>();
        try {
            // requireNonNull turns a missing extra into an exception, as does a wrong parcelable
            // type via the cast. Both are caught below, so every failure ends in init with the
            // default error values.
            final NfcResult result = Objects.requireNonNull((NfcResult) intent.getParcelableExtra("param_result"));
            errorCode = result.getErrorCode();
            id = result.getTagId();
            list = result.getData();
        } catch (Exception ex) {
            Logger.get().e(TAG, "NfcResultParser()", ex);
        }
        init(errorCode, id, list);
    }

    private void init(int errorCode, String id, List<String> list) {
        mErrorCode = errorCode;
        mId = id;

        /* init default values after error */
        mType = "";
        // Defaults are set before parsing, so the early returns and the catch below leave empty
        // strings rather than values from a previous state.
        mData = "";
        if (list == null) {
            list = new ArrayList<>();
        }

        if (list.isEmpty()) {
            return;
        }

        try {
            // A first record without "|" means untyped data: all records are joined with "|", e.g.
            // ["abc","def"] → "abc|def", and the type stays "".
            if (!list.get(0).contains("|")) {
                mData = TextUtils.join("|", list.toArray(new String[0]));
                return;
            }

            // From here only the first record is used. For "text/plain|a|b" the split gives
            // ["text/plain","a","b"]. Clearing item[0] and joining gives "|a|b", and substring(1)
            // gives "a|b", so pipes inside text survive. For other types only item[1] is kept.
            // "x/y|" splits to one element because split drops trailing empties, so item[1] throws
            // and is caught, leaving the type "x/y" with empty data.
            final String[] item = list.get(0).split("\\|");
            mType = item[0];
            if (mType.equals("text/plain")) {
                item[0] = "";
                mData = TextUtils.join("|", item).substring(1);
            } else {
                mData = (item[1] != null) ? item[1] : "";
            }
        } catch (Exception ex) {
            Logger.get().e(TAG, "init()", ex);
        }
    }

    public boolean isValid(boolean failOnPartialSupport) {
        // NO_ERROR is always valid. When partial support is accepted, any code numerically between
        // NO_NDEF_SUPPORT and NO_NDEF_MESSAGE inclusive also counts as valid.
        boolean result = (mErrorCode == NfcError.NO_ERROR.getErrorCode());
        if (!failOnPartialSupport && !result) {
            result = (mErrorCode >= NfcError.NO_NDEF_SUPPORT.getErrorCode()) && (mErrorCode <= NfcError.NO_NDEF_MESSAGE.getErrorCode());
        }
        return result;
    }

    private boolean isAllowedOrToast(final Context context, boolean allowed) {
        // The context only gates the toast. Passing null checks silently.
        if (!allowed && (context != null)) {
            AppUtils.toast(R.string.data_nfc_wrong_format, false);
        }
        return allowed;
    }

    public boolean isAllowed(final Context context, final List<String> items) {
        return isAllowedOrToast(context, isAllowed(items));
    }

    public boolean isAllowed(final List<String> items) {
        // A null or empty list means no restriction; otherwise the parsed MIME type must be one of
        // the entries.
        return (items == null) || items.isEmpty() || items.contains(mType);
    }

    public boolean isAllowed(final Context context, final String type) {
        return isAllowedOrToast(context, isAllowed(type));
    }

    public boolean isAllowed(final String type) {
        // A null or empty type likewise accepts any parsed MIME type.
        return (type == null) || type.isEmpty() || type.equals(mType);
    }

    public String getResult(boolean preferId) {
        return getResult(preferId, null);
    }

    public String getResult(boolean preferId, InputFilter[] filter) {
        return getCleanedResult(false, preferId, filter);
    }

    private static String cleaner(boolean cleanUp, String string) {
        if (cleanUp) {
            final StringBuilder sb = new StringBuilder();
            // Drops every NUL character, e.g. "AB\0\0" → "AB".
            for (int i = 0; i < string.length(); i++) {
                char c = string.charAt(i);
                if (c != 0) {
                    sb.append(c);
                }
            }
            return sb.toString();
        } else {
            return string;
        }
    }

    public String getCleanedResult(boolean replaceNull, boolean preferId, InputFilter[] filter) {
        if (preferId) {
            // Tag ids such as "04:a1:b2" become "04A1B2".
            return cleaner(replaceNull, mId).replace(":", "").toUpperCase();
        } else {
            final String result = cleaner(replaceNull, mData);
            // Only the payload goes through the filters; the id path ignores them.
            return (filter != null) ? InputFilterUtils.test(result, filter).toString() : result;
        }
    }

    public String getMime() {
        return mType;
    }

    public boolean test(Fragment parent, boolean failOnPartialSupport) {
        return test(parent, failOnPartialSupport, false, 0, 0);
    }

    public boolean test(Fragment parent, boolean failOnPartialSupport, boolean createReader, int idTitle, int idAction) {
        return test(null, parent, failOnPartialSupport, createReader, idTitle, idAction);
    }

    public boolean test(Activity parent, boolean failOnPartialSupport) {
        return test(parent, failOnPartialSupport, false, 0, 0);
    }

    public boolean test(Activity parent, boolean failOnPartialSupport, boolean createReader, int idTitle, int idAction) {
        return test(parent, null, failOnPartialSupport, createReader, idTitle, idAction);
    }

    /**
     * Returns true at once when valid; every other path returns false. Positive error codes give a
     * short read-error toast and, if requested, start NfcReaderActivity with the optional title
     * and action strings (ids above 0). The activity is preferred over the fragment, so the result
     * comes back to whichever started it. Other codes give a long toast, except NFC_DISABLED,
     * which stays silent.
     */
    public boolean test(Activity activity, Fragment fragement, boolean failOnPartialSupport, boolean createReader, int idTitle, int idAction) {
        final Context context = YellowFleetApp.getAppContext();
        if (isValid(failOnPartialSupport)) {
            return true;
        }

        if (mErrorCode > NfcError.NO_ERROR.getErrorCode()) {
            AppUtils.toast(R.string.data_nfc_readerror, false);
            if (createReader) {
                final Intent intent = new Intent(context, NfcReaderActivity.class);
                if (idTitle > 0) {
                    intent.putExtra("param_title", context.getString(idTitle));
                }
                if (idAction > 0) {
                    intent.putExtra("param_action", context.getString(idAction));
                }
                if (activity != null) {
                    activity.startActivityForResult(intent, NfcReaderActivity.REQUEST_CODE);
                } else if (fragement != null) {
                    fragement.startActivityForResult(intent, NfcReaderActivity.REQUEST_CODE);
                }
            }
        } else if (mErrorCode != NfcError.NFC_DISABLED.getErrorCode()) {
            AppUtils.toast(R.string.data_nfc_readerror, true);
        }
        return false;
    }

    public boolean isText() {
        return getMime().equals("text/plain");
    }

    public boolean isDriverLicense() {
        return getMime().equals("driverlicense/plain");
    }

    public boolean isPersId() {
        return getMime().equals("persid/plain");
    }

    public boolean isEvent() {
        return getMime().equals("yfevent/plain");
    }

    public NfcError getError() {
        return NfcError.from(mErrorCode);
    }
}
