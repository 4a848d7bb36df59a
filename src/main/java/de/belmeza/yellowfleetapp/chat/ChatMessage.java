/*
 * Holds one chat message decoded from a PnaTable row. Rows with PnaNumber 57 already hold JSON,
 * count as portal messages and show a translation by default. Other rows are converted through
 * ParsePNA with the supplied JsonToData. The fields createdOn and message are required. id,
 * threadId, sender, responses and files are optional and fall back to 0, "" or empty arrays. The
 * response fields come from a second message through setResponseData, and equals uses source,
 * creation time, id, DB status and text.
 */
package de.belmeza.yellowfleetapp.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.messagequeue.JsonToData;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessage
{
    public static final String TAG = "ChatMessageModule";

    /* =========================================================================== *
     * Enums
     * =========================================================================== */

    public enum MsgStatus
    {
        /**
         * Each status carries a numeric code, which toPNA returns unchanged.
         */
        MSG_DELETED     (1),
        MSG_READ        (2),
        MSG_RECEIVED    (6),
        MSG_ALREADY_EXIST(7);

        private final int mItem;

        MsgStatus(int item)
        {
            mItem = item;
        }

        public int toPNA()
        {
            return mItem;
        }
    }

    public enum MsgSource
    {
        FROM_DEVICE,
        FROM_PORTAL,
        UNKNOWN;

        /**
         * Maps the row's PnaNumber to a direction: 57 is portal, 58 is device, and any other
         * number, such as 0, is UNKNOWN.
         */
        public static MsgSource get(int PnaNumber)
        {
            return switch (PnaNumber)
                    {
                        case 57 -> FROM_PORTAL;
                        case 58 -> FROM_DEVICE;
                        default -> UNKNOWN;
                    };
        }

        /**
         * Looks the value up by position, so 1 gives FROM_PORTAL and an out-of-range value such as
         * 5 or -1 gives UNKNOWN instead of throwing.
         */
        public static MsgSource fromOrdinal(int ordinal)
        {
            for (MsgSource value : MsgSource.values())
            {
                if (value.ordinal() == ordinal)
                {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

    /* =========================================================================== *
     * Class members
     * =========================================================================== */

    private final MsgSource           mSource;
    private final PnaTable            mPnaTable;
    private final long mCreatedOn;
    private final String            mMessage;
    private final String[]          mFiles;
    private final String[]          mResponses;
    /**
     * Starts empty. hashTables() returns this same list, so callers add entries to it directly.
     */
    private final ArrayList<FileHashTable> mHashTables;

    /**
     * These defaults stay in place when the JSON lacks the matching optional key.
     */
    private long mMessageId = 0;
    private long mThreadId = 0;
    private String  mSender = "";
    private boolean mRead = false;
    private boolean mShowTranslation;

    /**
     * Empty until setResponseData copies them from a reply. A null mResponseTable means no reply
     * has been attached yet.
     */
    private String mResponseMessage = "";
    private long mResponseInsertTime = 0;
    private PBaseTable mResponseTable = null;
    private boolean mResponseRead = false;

    /* =========================================================================== *
     * Methods
     * =========================================================================== */

    public ChatMessage(@NonNull PnaTable table, @NonNull JsonToData jsonData) throws Exception
    {
        mHashTables = new ArrayList<>();
        mPnaTable = table;

        // Portal rows start with the translation visible. resetShowTranslation uses the same rule
        // to restore this default.
        mShowTranslation = table.PnaNumber == 57;

        JSONObject pna = table.PnaNumber == 57
                       ? new JSONObject(table.Pna)
                       : ParsePNA.execute(table.Pna, jsonData);

        mSource  = MsgSource.get(table.PnaNumber);
        // getLong and getString throw when the key is missing, and the exception leaves the
        // constructor, so no message is created.
        mCreatedOn = pna.getLong("createdOn");
        mMessage   = pna.getString("message");

        if (pna.has("id"))
        {
            // The id is read as an int and widened to long, so a value beyond the int range is not
            // kept as given.
            mMessageId = pna.getInt("id");
        }

        if (pna.has("threadId"))
        {
            mThreadId = pna.getLong("threadId");
        }

        if (pna.has("sender"))
        {
            mSender = pna.getString("sender");
        }

        if (pna.has("responses"))
        {
            JSONArray arr = pna.getJSONArray("responses");
            // Each entry must be a string, and the order of the JSON array is kept.
            mResponses = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++)
            {
                mResponses[i] = arr.getString(i);
            }
        }
        else
        {
            mResponses = new String[0];
        }

        if (pna.has("files"))
        {
            JSONArray arr = pna.getJSONArray("files");
            mFiles = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++)
            {
                JSONObject tmp = arr.getJSONObject(i);
                // Every files entry must be an object with a "ref" key, otherwise construction
                // fails. Only the ref string is kept.
                mFiles[i] = tmp.getString("ref");
            }
        }
        else
        {
            mFiles = new String[0];
        }
    }

    public long messageId()
    {
        return mMessageId;
    }

    public long threadId()
    {
        return mThreadId;
    }

    public MsgSource source()
    {
        return mSource;
    }

    public long createdOn()
    {
        return mCreatedOn;
    }

    public String sender()
    {
        return mSender;
    }

    public String message()
    {
        return mMessage;
    }

    public boolean read()
    {
        return mRead;
    }

    public void read(boolean state)
    {
        mRead = state;
    }

    public String[] files()
    {
        return mFiles;
    }

    public String[] responses()
    {
        return mResponses;
    }

    public ArrayList<FileHashTable> hashTables()
    {
        return mHashTables;
    }

    public String responseMessage()
    {
        return mResponseMessage;
    }

    public long responseInsertTime()
    {
        return mResponseInsertTime;
    }

    public PBaseTable responseTable()
    {
        return mResponseTable;
    }

    public boolean responseRead()
    {
        return mResponseRead;
    }

    /**
     * Pulls text, creation time, table row and read flag from the reply. For example, after this
     * call toString reports "Response: YES" because mResponseTable is no longer null.
     */
    void setResponseData(@NonNull ChatMessage other)
    {
        mResponseMessage = other.message();
        mResponseInsertTime = other.createdOn();
        mResponseTable = other.pnaTable();
        mResponseRead = other.read();
    }

    public void showTranslation(boolean show)
    {
        mShowTranslation = show;
    }

    public boolean showTranslation()
    {
        return mShowTranslation;
    }

    /**
     * Undoes a manual showTranslation(boolean) change by going back to the rule from the
     * constructor.
     */
    void resetShowTranslation()
    {
        mShowTranslation = mPnaTable.PnaNumber == 57;
    }

    public PnaTable pnaTable()
    {
        return mPnaTable;
    }

    /* =========================================================================== *
     * Methods Object
     * =========================================================================== */

    @Override
    public boolean equals(@Nullable Object obj)
    {
        // Thread id, sender, files and response data are ignored. Two messages are equal when they
        // share source, creation time, id, the status of their table rows and text.
        return (obj instanceof ChatMessage)
            && (this.mSource   == ((ChatMessage) obj).mSource)
            && (this.mCreatedOn == ((ChatMessage) obj).mCreatedOn)
            && (this.mMessageId == ((ChatMessage) obj).mMessageId)
            && (this.mPnaTable.Status == ((ChatMessage) obj).mPnaTable.Status)
            && (this.mMessage.equals(((ChatMessage) obj).mMessage));
    }

    @NonNull
    @Override
    public String toString()
    {
        // Prints the response only as YES or NO, depending on whether a response table has been
        // attached.
        return "[SRC: " + mSource +
                ", ID: " + mMessageId +
                ", THREAD: " + mThreadId +
                ", Response: " + (mResponseTable == null ? "NO" : "YES") +
                ", DB-Status: " + mPnaTable.Status + "]";
    }
}
