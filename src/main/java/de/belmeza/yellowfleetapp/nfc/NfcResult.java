package de.belmeza.yellowfleetapp.nfc;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;

import java.util.ArrayList;

/**************************************************************************
 * Ergebnis von einem gelesenen Tag oder im Fehlerfall.
 ***************************************************************************/
public class NfcResult implements Parcelable
{

    /**
     * test() compares this with NfcError codes. NO_ERROR marks success, larger codes are retryable
     * errors, and smaller codes are final errors.
     */
    private final int mErrorCode;                       // Error-Code

    private final String mErrorMessage;                 // Error-Meldung (optional)

    private final String mTagId;                        // TAG-ID des gelesenen Tags

    private final ArrayList<String> mData;              // Gelesene Daten (optional)

    /**
     * Parcelable Constructor.
     * @param paIn In
     */
    protected NfcResult(Parcel paIn)
    {
        // The read order must match writeToParcel exactly: int, message, tag ID, string list.
        mErrorCode = paIn.readInt();
        mErrorMessage = paIn.readString();
        mTagId = paIn.readString();
        // A fresh list is always created here, so a parcelled result never has null data.
        mData = new ArrayList<>();
        paIn.readStringList(mData);
    }

    /**
     * Constructor nur mit Error-Code und Error-Message.
     * @param piErrorCode Error-Code
     * @param psErrorMessage Error-Message
     */
    public NfcResult(int piErrorCode, String psErrorMessage)
    {
        mErrorCode = piErrorCode;
        mErrorMessage = psErrorMessage;
        // Results from this constructor have neither a tag ID nor data, so getData(String) then
        // returns "".
        mTagId = null;
        mData = null;
    }

    /**
     * Vollständiger Constructor
     * @param piErrorCode   Error-Code
     * @param psErrorMessage Error-Meldung
     * @param psTagId TAG-ID
     * @param paData Liste von Daten (optional)
     */
    public NfcResult(int piErrorCode, String psErrorMessage, String psTagId, ArrayList<String> paData)
    {
        mErrorCode = piErrorCode;
        mErrorMessage = psErrorMessage;
        mTagId = psTagId;
        mData = paData;
    }

    /**
     * Erzeugen eines Result.
     * @param piErrorCode   Error-Code
     * @param psErrorMessage Error-Meldung
     * @param psTagId TAG-ID
     * @param paData Liste von Daten (optional)
     * @param pfRecoverableFailureRegardless Wenn true werden recoverable Failures immer behandelt
     *
     * @return NfcResult oder <code>null</code> wenn fehlgeschlagen
     */
    private static NfcResult create(final Fragment pFragment,
                            int piErrorCode,
                            String psErrorMessage,
                            String psTagId,
                            boolean pfRecoverableFailureRegardless,
                            ArrayList<String> paData,
                            @StringRes int piTitleOfRetry,
                            @StringRes int piActionOfRetry)
    {
        // This runs the same checks as for a result received in an Intent. Callers get null
        // whenever a retry was started or the error is final.
        return test(pFragment,
                    new NfcResult(piErrorCode, psErrorMessage, psTagId, paData),
                    pfRecoverableFailureRegardless,
                    piTitleOfRetry,
                    piActionOfRetry);
    }

    /**
     * Erzeugen eines Result aus einem {@link Intent} - Behandlung wegen recoverable failure erfolgt.
     *
     * @param pFragment Fragment zur Behandlung des Ergebnisses
     * @param pIntent Intent mit dem Ergebnis
     *
     * @return NfcResult oder <code>null</code> wenn fehlgeschlagen
     */
    private static NfcResult create(final Fragment pFragment, Intent pIntent)
    {
        // Defaults: recoverable failures are always handled, and the retry texts are the defaults
        // (0).
        return create(pFragment, pIntent, true, 0, 0);
    }

    /**
     * Erzeugen eines Result aus einem {@link Intent} - Behandlung wegen recoverable failure erfolgt.
     *
     * @param pFragment Fragment zur Behandlung des Ergebnisses
     * @param pIntent Intent mit dem Ergebnis
     * @param piTitleOfRetry Titeltext für einen retry, bei 0 wird default text eingesetzt
     * @param piActionOfRetry Actiontext für einen retry, bei 0 wird default text eingesetzt
     *
     * @return NfcResult oder <code>null</code> wenn fehlgeschlagen
     */
    private static NfcResult create(final Fragment pFragment, Intent pIntent, @StringRes int piTitleOfRetry, @StringRes int piActionOfRetry)
    {
        return create(pFragment, pIntent, true, piTitleOfRetry, piActionOfRetry);
    }

    /**
     * Siehe {@link #create(Fragment, int, String, String, boolean, ArrayList, int, int)}
     *
     * @param pFragment Fragment zur Behandlung des Ergebnisses
     * @param pIntent Intent mit dem Ergebnis
     * @param pfRecoverableFailureRegardless Wenn true werden recoverable Failures immer behandelt
     * @param piTitleOfRetry Titeltext für einen retry, bei 0 wird default text eingesetzt
     * @param piActionOfRetry Actiontext für einen retry, bei 0 wird default text eingesetzt
     *
     * @return NfcResult oder <code>null</code> wenn fehlgeschlagen
     */
    private static NfcResult create(final Fragment pFragment, Intent pIntent, boolean pfRecoverableFailureRegardless,
            @StringRes int piTitleOfRetry, @StringRes int piActionOfRetry)
    {
        NfcResult laResult = null;

        if (pIntent != null)
        {
            // A missing "param_result" extra gives null, which test() passes through unchanged.
            laResult = pIntent.getParcelableExtra("param_result");
            laResult = test(pFragment, laResult, pfRecoverableFailureRegardless, piTitleOfRetry, piActionOfRetry);
        }

        return laResult;
    }

    /**
     * Test auf Fehler im übergebenen Result, wie z.B. retry error, NFC deaktiv.
     * Bei einem Fehler wird die NFC-Activity mit Retry Option gestartet; bei fehlendem NDEF-Format
     * oder fehlender NDEF-Message nur, wenn pfRecoverableFailureRegardless gesetzt ist.
     *
     * @param pFragment Fragment aus dem der Test getätigt wird, gebraucht um ggfs die NFC-Activity zu starten
     * @param pResult Zu testendes Result
     * @param pfRecoverableFailureRegardless Wenn true werden recoverable Failures immer behandelt
     * @param piTitleOfRetry Titeltext für einen retry, bei 0 wird default text eingesetzt
     * @param piActionOfRetry Actiontext für einen retry, bei 0 wird default text eingesetzt
     *
     * @return NfcResult oder <code>null</code> wenn fehlgeschlagen
     */
    static private NfcResult test(final Fragment pFragment, NfcResult pResult,
            boolean pfRecoverableFailureRegardless, @StringRes int piTitleOfRetry, @StringRes int piActionOfRetry)
    {
        // Stays null unless a usable result is returned.
        NfcResult laResult = null;

        // The range check below relies on the NfcError codes being ordered so that NO_NDEF_FORMAT
        // is at most NO_NDEF_MESSAGE. Renumbering NfcError changes which errors offer a retry.
        if (pResult != null)
        {
            // getContext() is null when the fragment is not attached. The context is only used on
            // the retry path.
            Context lpContext = pFragment.getContext();

            // some error Error?
            boolean lfSomethingWrong = pResult.getErrorCode() > NfcError.NO_ERROR.getErrorCode();

            // retry possible?
            boolean lfRecoverableFailure = pfRecoverableFailureRegardless ||
                    !((pResult.getErrorCode() >= NfcError.NO_NDEF_FORMAT.getErrorCode()) &&
                    (pResult.getErrorCode() <= NfcError.NO_NDEF_MESSAGE.getErrorCode()));

            // retry possible?
            if (lfSomethingWrong && lfRecoverableFailure)
            {
                // user notification
                AppUtils.toast(R.string.data_nfc_readerror, false);

                // start NfcReaderActivity again to be able to retry
                Intent laIntent = new Intent(lpContext, NfcReaderActivity.class);

                // 0 leaves the extra unset, so NfcReaderActivity uses its default text.
                if (piTitleOfRetry > 0)
                    laIntent.putExtra("param_title", lpContext.getString(piTitleOfRetry));
                if (piActionOfRetry > 0)
                    laIntent.putExtra("param_action", lpContext.getString(piActionOfRetry));

                // The caller's onActivityResult must check for request code 8173 to receive the
                // retried result.
                pFragment.startActivityForResult(laIntent, NfcReaderActivity.REQUEST_CODE);
            }
            else
            // is NFC present but disabled
            if (pResult.getErrorCode() == NfcError.NFC_DISABLED.getErrorCode())
            {
                // nothing to do by user
            }
            else
            // error without retry, continue without result
            if (pResult.getErrorCode() < NfcError.NO_ERROR.getErrorCode())
            {
                // Negative codes are final: a long toast is shown, no retry is offered, and the
                // result is null.
                AppUtils.toast(R.string.data_nfc_readerror, true);
            }
            else
            {
                // Reached for NO_ERROR, and for NDEF-range errors when
                // pfRecoverableFailureRegardless is false. In that case the caller must check the
                // error code itself.
                laResult = pResult;
            }
        }

        return laResult;
    }

    /**
     * Daten parceln.
     * @param dest Parcel
     * @param flags Flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match NfcResult(Parcel).
        dest.writeInt(mErrorCode);
        dest.writeString(mErrorMessage);
        dest.writeString(mTagId);
        dest.writeStringList(mData);
    }

    /**
     * @see android.os.Parcelable.Creator
     */
    public static final Creator<NfcResult> CREATOR = new Creator<NfcResult>()
    {
        @Override
        public NfcResult createFromParcel(Parcel in)
        {
            return new NfcResult(in);
        }

        @Override
        public NfcResult[] newArray(int size)
        {
            return new NfcResult[size];
        }
    };

// Normale Getter-Methoden

    public int getErrorCode()
    {
        return mErrorCode;
    }
    public String getErrorMessage()
    {
        return mErrorMessage;
    }
    public String getTagId()
    {
        return mTagId;
    }
    public ArrayList<String> getData()
    {
        return mData;
    }
    
    /**
     * Liefert die Daten für einen bestimmten MimeType.
     *
     * @param psMimeType MimeType für den die Daten gesucht werden
     *
     * @return Data Daten zum MimeType
     */
    public String getData(String psMimeType)
    {
        // Daten vorhanden?
        if (mData != null)
        {
            // Only the first entry is examined, and further records are ignored.
            String[] laParts = mData.get(0).split("\\|");

            if (psMimeType.length() > 0 && laParts[0].equals(psMimeType))
            {
                String lsData = "";

                // Parts are joined back with "|" so values containing it survive. For example,
                // "text/plain|a|b" queried with "text/plain" gives "a|b".
                for (int i = 1; i < laParts.length; i++)
                {
                    lsData += laParts[i];
                    if (i < laParts.length -1)
                    {
                        lsData += "|";
                    }
                }

                return lsData;
            }
            else
            {
                // einfach die 1. Daten liefern
                if (laParts.length > 1)
                {
                    // On a MIME mismatch or an empty psMimeType, only the first segment after the
                    // type is returned: "a" in the example above.
                    return laParts[1];
                }
            }
        }

        // No data at all yields an empty string, never null.
        return "";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
