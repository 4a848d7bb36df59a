/*
 * Handles an NFC discovery intent in a foreground intent service: onHandleIntent checks the action
 * and the tag, processNfcTag reads the tag's cached NDEF message, and readNdefRecord decodes each
 * record payload as text. Every outcome it reaches, success or one of the NfcError codes, goes
 * through setResult, which wraps it in an NfcResult and publishes it on Flow under
 * NfcManager.NfcRead.COMPLETE. The tag ID is formatted as colon-separated hex, and a successful
 * result carries one "mimeType|text" entry per decodable record. No state is kept between intents.
 */
package de.belmeza.yellowfleetapp.nfc;

import android.app.Notification;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.base.ForegroundIntentService;
import de.belmeza.yellowfleetapp.core.utils.Notifications;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Objects;

/**************************************************************************
 * Service, das gestartet wird, wenn ein NFC-Tag gelesen wurde. Das Service
 * liest die NDEF-Informationen von dem Tag und meldet das Ergebnis als
 * {@link NfcResult} über {@link Flow}.
 ***************************************************************************/
public class NfcReaderService extends ForegroundIntentService
{
    private static final String TAG = "NfcReaderService";

    public NfcReaderService()
    {
        super("NfcReaderService");
    }
    /**
     * Die NFC-Tag-Informationen lesen.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Logger.get().d(TAG, "onHandleIntent()");

        super.onHandleIntent(intent);

        try
        {
            String   lszTagID  = "";
            String   lszAction = intent.getAction();
            Tag      laTag     = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // A missing EXTRA_TAG makes requireNonNull throw, and the outer catch turns that into
            // NFC_ERROR with an empty tag ID.
            lszTagID = ByteArrayToHexString(Objects.requireNonNull(laTag).getId());

            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(lszAction))
            {
                String lszMimeType = intent.getType();

                // Only plain-text NDEF messages are processed; any other MIME type, including a
                // null from getType, is reported as WRONG_NDEF_MIME_TYPE together with the tag ID.
                if ("text/plain".equals(lszMimeType))
                {
                    Logger.get().i("NfcReaderService",
                            "handleIntent() The intents MIME-Type is text/plain. Processing tag.");
                    processNfcTag(laTag);
                }
                else
                    // NDEF-Meldung gefunden, aber nicht vom korrekten MIME-Typ.
                    {
                        Logger.get().e("NfcReaderService", "handleIntent()"
                                + " NDEF-Message found, but has the wrong mime type: " + lszMimeType);
                        setResult(NfcError.WRONG_NDEF_MIME_TYPE, lszTagID, null);
                    }
                } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(lszAction))
            {
                boolean lbNdefFound = false;

                // For TECH_DISCOVERED the tag is processed only if its tech list names the Ndef
                // class; the break stops at the first match so the tag is read once.
                for (String lszTech : laTag.getTechList())
                {
                    if (Ndef.class.getName().equals(lszTech))
                    {
                        Logger.get().i("NfcReaderService", "handleIntent() NDEF-tech found. Processing tag.");
                        processNfcTag(laTag);
                        lbNdefFound = true;
                        break;
                    }
                }

                // In diesem Tag wurden keine NDEF-Informationen gefunden. Fehler melden!
                if (!lbNdefFound)
                {
                    Logger.get().e("NfcReaderService", "handleIntent() Tag with Id: " + lszTagID + " does not support NDEF.");
                    setResult(NfcError.NO_NDEF_SUPPORT, lszTagID, null);
                }
            } else
            {
                // Any other action, including a null action, is reported as NO_NFC_ACTION and
                // still carries the tag ID.
                setResult(NfcError.NO_NFC_ACTION, lszTagID, null);
            }

        } catch (Exception e)
        {
            Logger.get().e("NfcReaderService", "handleIntent()", e);
            // The tag ID is not passed here, so failures caught at this level always publish an
            // empty ID.
            setResult(NfcError.NFC_ERROR, "", null);
        }
    }

    /**
     * Liefert eine Notification, um das ForegroundIntentService zu starten.
     */
    @Override
    protected Notification getNotification()
    {
        return Notifications.get().build(getNotificationId(),
                0,
                getString(R.string.app_name),
                getString(R.string.nfc_title_readtag),
                false,
                null);
    }

    @Override
    protected long getNotificationId()
    {
        return -10;
    }

    /**
     * Byte-Array in Hex-String konvertieren.
     * @param paBA Bytes
     * @return Hex-String, Bytes getrennt durch ':'
     */
    private String ByteArrayToHexString(byte[] paBA)
    {
        // Each byte becomes two upper-case hex digits and the bytes are joined by ':', e.g. {0x04,
        // (byte)0xA1} gives "04:A1"; an empty array gives an empty string.
        String[] laHex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        StringBuilder lsbReturnBuffer = new StringBuilder();

        for (int i = 0; i < paBA.length; i++)
        {
            byte lbVal =  paBA[i];

            // Masking with 0xFF before the shift stops sign extension: (byte)0xA1 is -95, and (-95
            // & 0xFF) >> 4 is 0xA, giving 'A', while -95 & 0xF is 1, giving '1'.
            lsbReturnBuffer.append(laHex[(lbVal & 0xFF) >> 4 & 0xF]);
            lsbReturnBuffer.append(laHex[lbVal & 0xF]);

            // The separator is left out after the last byte.
            if (i != paBA.length-1)
            {
                lsbReturnBuffer.append(":");
            }
        }

        return lsbReturnBuffer.toString();
    }

    /**
     * Das Ergebnis über {@link Flow} melden.
     * @param peError NFC-Error
     * @param psTagID TagID
     * @param paData Liste mit dem Daten Mimetype|Wert
     */
    private void setResult(NfcError peError, String psTagID, ArrayList<String> paData)
    {

        try
        {
            // A return value of 0 is raised as an IllegalStateException that the catch below
            // immediately logs, so this method never throws and an unreceived result is only
            // logged.
            if (Flow.instance().publish(NfcManager.NfcRead.COMPLETE, new NfcResult(peError.getErrorCode(), peError.getErrorMessage(), psTagID, paData))
                    == 0)
            {
                throw new IllegalStateException("No subscription for NFC result.");
            }
        } catch (Throwable e)
        {
            Logger.get().e("NfcReaderService", "setResult()", e);
        }
    }

    /**
     * NFC-Tag lesen.
     * @param laTag Tag, in dem die Daten gelesen werden
     */
    private void processNfcTag(Tag laTag)
    {
        // Declared outside the try so the catch can still report the ID if it was read before the
        // failure.
        String lszTagID = "";

        try
        {
            Logger.get().d("NfcReaderService", "processNfcTag() " + laTag);

            lszTagID = ByteArrayToHexString(laTag.getId());

            // Ndef.get returns null when the tag does not support NDEF, which is reported as
            // NO_NDEF_FORMAT.
            Ndef laNdef = Ndef.get(laTag);

            // Tag unterstützt nicht den NDEF-Standard?
            if (null == laNdef)
            {
                setResult(NfcError.NO_NDEF_FORMAT, lszTagID, null);
                return;
            }

            ArrayList<String> laData     = new ArrayList<String>();
            // The cached message is the one captured when the tag was discovered, so no connect
            // call is needed; null means the tag held no NDEF message.
            NdefMessage       laNdefMsg  = laNdef.getCachedNdefMessage();

            // Tag enhält keine NDEF-Informationen?
            if (laNdefMsg == null)
            {
                setResult(NfcError.NO_NDEF_MESSAGE, lszTagID, null);
                return;
            }

            // NdefMessage enthält Records
            NdefRecord[] laNdefRecords = laNdefMsg.getRecords();
            Logger.get().d("NfcReaderService", "processNfcTag() " + laNdefRecords.length + " NDEF-records found.");

            // Lese alle Records als Mime-Type|Daten.
            for (NdefRecord laNdefRecord : laNdefRecords)
            {
                // A record whose text cannot be decoded is logged and skipped while the remaining
                // records are still collected; any other exception, such as an empty payload
                // failing at index 0, aborts the loop and ends in NFC_ERROR.
                try
                {
                    // If toMimeType returns null, string concatenation writes "null" as the type
                    // part.
                    laData.add(laNdefRecord.toMimeType() + "|" + readNdefRecord(laNdefRecord));
                }
                catch (UnsupportedEncodingException e)
                {
                    Logger.get().e("NfcReaderService", "processNfcTag() Unsupported Encoding", e);
                }
            }
            // Sent even when no record could be decoded, in which case the data list is empty.
            setResult(NfcError.NO_ERROR, lszTagID, laData);
        }
        catch (Exception e)
        {
            Logger.get().e("NfcReaderService", "doInBackground()", e);
            setResult(NfcError.NFC_ERROR, lszTagID, null);
        }
    }

    /**
     * Liefert den Text aus dem Payload eines NDEF-Records.
     *
     * @param paRecord Zu lesendes Record.
     * @return String Daten des Records
     * @throws UnsupportedEncodingException Bei nicht unterstütztem Encoding.
     */
    private String readNdefRecord(NdefRecord paRecord) throws UnsupportedEncodingException
    {
        byte[] laPayload = paRecord.getPayload();
        Logger.get().d("NfcReaderService", "readNdefRecord() " + new String(laPayload));
        // 0200 is octal for bit 7 (0x80) of the status byte: when it is set the text is decoded as
        // UTF-16, otherwise as UTF-8.
        String lszTextEncoding = ((laPayload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
        // 0063 is an octal mask; a masked length above 3 makes the method return the whole payload
        // as default-charset text without stripping anything.
        int languageCodeLength = laPayload[0] & 0063;
        if (languageCodeLength > 3)
            return new String(laPayload);
        // Status-Byte plus Sprachcode
        String languageCode = new String(laPayload).substring(0, languageCodeLength + 1).toLowerCase();
        // Example: status byte 0x02 with "en" gives length 2, substring(0, 3) covers the status
        // character plus "en", it contains "en", so the text is decoded from offset 3. A prefix
        // holding neither "en" nor "de" returns the whole payload.
        if (!(languageCode.contains("en") || languageCode.contains("de")))
            return new String(laPayload);
        else // Text hinter Status-Byte und Sprachcode
            return new String(laPayload, languageCodeLength + 1, laPayload.length - languageCodeLength - 1, lszTextEncoding);
    }


}
