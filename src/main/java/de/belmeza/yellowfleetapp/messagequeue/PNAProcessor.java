/*
 * Builds pipe-delimited PNA protocol strings from a per-number column description plus positional
 * caller values, and passes them on for storage. PNAProcessor is a fluent builder: number picks
 * the protocol, addValues appends values and requireGps sets a flag. handleExt then builds the
 * string off-thread with the next message counter and passes the future to ToDB.pna, while create
 * builds with counter 0 and stores nothing. PNACreate walks the registered columns and fills each
 * by its data type, and isType checks a caller value against a column type.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.ParsePnaDescriptionFile;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PNAProcessor
{
    private final int mPnaNumber;
    /**
     * Values are positional: a column's Order is used as the index into this list.
     */
    private final List<Object> mValues = new ArrayList<>();
    private boolean mGpsTracking = false;

    public static PNAProcessor number(int pnaNumber)
    {
        return new PNAProcessor(pnaNumber);
    }

    private PNAProcessor(int pnaNumber)
    {
        mPnaNumber = pnaNumber;
    }

    public PNAProcessor addValues(Object... values)
    {
        Collections.addAll(mValues, values);
        return this;
    }

    public PNAProcessor requireGps()
    {
        mGpsTracking = true;
        return this;
    }

    public ChainableFuture<Long> handleExt()
    {
        // getNextMsgEnum runs inside the async producer, so each call consumes one counter value
        // and may trigger the tunnel restart on wrap.
        return ToDB.pna(mGpsTracking, ChainableFuture.produceAsync(() -> PNACreate.execute(mPnaNumber, mValues, MessageQueueManager.getNextMsgEnum())), mPnaNumber);
    }

    public void handle()
    {
        // Fire-and-forget; failures are only logged.
        handleExt().whenCompleteAsync(Logger.onFailedResult("handleExt()", "failed"));
    }

    public ChainableFuture<String> create()
    {
        // Counter 0 means a COUNTER column renders as "0", and the string is returned without
        // being stored.
        return ChainableFuture.produceAsync(() -> PNACreate.execute(mPnaNumber, mValues, 0));
    }

    public enum PNA18Type
    {
        INFO(0),
        ERROR(1),
        SYS_LOG(2);

        private final int mType;

        PNA18Type(int type)
        {
            mType = type;
        }

        public int toPna()
        {
            return mType;
        }

        /**
         * default shares the case 0 branch, so any unknown value maps to INFO; fromInt(7) returns
         * INFO.
         */
        static public PNA18Type fromInt(int value)
        {
            switch(value)
            {
                default:
                case 0:
                    return INFO;
                case 1:
                    return ERROR;
                case 2:
                    return SYS_LOG;
            }
        }
    }

    public enum TourTypeError
    {
        TOUR_ERR(0),
        DESTINATION_ERR(1),
        SHIPMENT_ERR(2),
        ID_UNKNOWN_ERR(3);

        private final int mType;

        TourTypeError(int type)
        {
            mType = type;
        }

        public int toPna()
        {
            return mType;
        }
    }

    public enum TourType
    {
        TOUR(0),
        DESTINATION(1),
        SHIPMENT(2);

        private final int mType;

        TourType(int type)
        {
            mType = type;
        }

        public int toPna()
        {
            return mType;
        }
    }

    public enum ContentType
    {
        NONE(0),
        TEXT(1),
        GZIP(2);

        private final int mType;

        ContentType(int type)
        {
            mType = type;
        }

        public int toPna()
        {
            return mType;
        }

        /**
         * Unknown values fall through to NONE, just as in PNA18Type.fromInt.
         */
        static public ContentType get(int value)
        {
            switch(value)
            {
                default:
                case 0:
                    return NONE;
                case 1:
                    return TEXT;
                case 2:
                    return GZIP;
            }
        }
    }

    /**
     * All work happens in the constructor; execute only returns the finished string.
     */
    static class PNACreate
    {
        private static final String TAG = "OUTPNACreate";

        private final List<Object>  mValues;
        private final String        mPna;
        private final int           mProtocolId;
        private final long          mCounter;

        static String execute(int protocolId, List<Object> messageSpecificValues, long counter) throws Exception
        {
            return new PNACreate(protocolId, messageSpecificValues, counter).mPna;
        }

        private PNACreate(int protocolId, List<Object> messageSpecificValues, long counter) throws Exception
        {
            mProtocolId = protocolId;
            mValues = messageSpecificValues;
            mCounter = counter;

            // A protocol number with no registered description fails at once with an exception.
            final List<ParsePnaDescriptionFile.Colunm> colunms      = YellowFleetApp.PnaDescriptions.get().get(mProtocolId);
            if (colunms == null)
                throw new Exception(String.format("pna number not registered: %d", mProtocolId));

            List<Pair<Integer, Object>> pns = new ArrayList<>();

            DataToJson.Result           jsonBuild = null;
            Object                      value;
            // Fields are emitted in description order, not sorted by Order; Order selects the
            // input value and locates the compression field.
            for(ParsePnaDescriptionFile.Colunm col : colunms)
            {
                switch (col.DataType)
                {
                    case EMPTY:
                        pns.add(Pair.create(col.Order, null));
                        break;

                    case ZERO:
                        pns.add(Pair.create(col.Order, "0"));
                        break;

                    case AUTO:
                        pns.add(Pair.create(col.Order, getSource(col.Source)));
                        break;

                    case INPUT:
                        // A BUILD_JSON column feeds the whole value list to buildJson, and
                        // continue skips the ordinary input checks.
                        if(col.Type == ParsePnaDescriptionFile.TYPE.BUILD_JSON)
                        {
                            jsonBuild = buildJson();
                            pns.add(Pair.create(col.Order, jsonBuild.Payload));
                            continue;
                        }

                        // A required column whose index is beyond the list fails; a missing
                        // optional one is handled below.
                        if (mValues.size() <= col.Order && col.Required)
                            throw new Exception("no value given");

                        // The check uses primitives = false, so JSONObject and JSONArray values
                        // are accepted for STRING columns.
                        if (col.Required && isType(col.Type, mValues.get(col.Order), false) == false)
                            throw new Exception("wrong value type");

                        // Both cases emit an empty field. Example: with values [5, -3], an INTEGER
                        // column at Order 1 yields an empty slot, and the output reads "…|5||…".
                        if ((col.Required == false && mValues.size() <= col.Order) ||
                                (col.Type == ParsePnaDescriptionFile.TYPE.INTEGER && (Integer)mValues.get(col.Order) == -3))
                        {
                            pns.add(Pair.create(col.Order, null));
                            continue;
                        }

                        value = mValues.get(col.Order);

                        // Non-String values accepted for STRING, namely JSON objects and arrays,
                        // are converted with toString.
                        if (col.Type == ParsePnaDescriptionFile.TYPE.STRING && isType(col.Type, value, true) == false)
                            value = value.toString();

                        // Escaping applies to every STRING value, but to LONG_STRING only when it
                        // is a String. A String[] for a STRING_ARRAY column becomes JSON array
                        // text, escaped per item if required, while a JSONArray passes through
                        // unchanged.
                        if (col.Escaped &&
                                (col.Type == ParsePnaDescriptionFile.TYPE.STRING || (col.Type == ParsePnaDescriptionFile.TYPE.LONG_STRING && value instanceof String)))
                            value = CompressibleJSONObject.escape((String) value);
                        else if (col.Type == ParsePnaDescriptionFile.TYPE.STRING_ARRAY && value instanceof String[])
                        {
                            String[] source = (String[]) value;
                            JSONArray json = new JSONArray();
                            for (final String item : source)
                            {
                                if(col.Escaped)
                                    json.put(CompressibleJSONObject.escape(item));
                                else
                                    json.put(item);
                            }
                            value = json.toString();
                        }

                        pns.add(Pair.create(col.Order, value));
                        break;
                }
            }

            // When the JSON builder asks for it, the first field whose Order equals
            // CompressionFieldOrder is replaced with the builder's compression field.
            if (jsonBuild != null && jsonBuild.ChangeCompressionField)
            {
                for(int i = 0; i < pns.size(); i++)
                {
                    Pair<Integer, Object> pair = pns.get(i);
                    if (pair.first == jsonBuild.CompressionFieldOrder)
                    {
                        pns.set(i, Pair.create(jsonBuild.CompressionFieldOrder, jsonBuild.CompressionField));
                        break;
                    }
                }
            }
            // The format is "PNA|", then each field followed by '|', with null giving an empty
            // field, and a final '*'. For fields "0", null, "abc" this gives "PNA|0||abc|*".
            StringBuilder builder = new StringBuilder("PNA|");

            for(Pair<Integer, Object> p : pns)
            {
                if (p.second == null)
                    builder.append('|');
                else
                    builder.append(p.second).append('|');
            }
            mPna = builder.append('*').toString();
        }

        /**
         * Auto columns take fixed or runtime values: a literal version number, this instance's
         * counter, the current driver key, the protocol number or the current protocol time
         * string. Any other source throws.
         */
        private String getSource(ParsePnaDescriptionFile.SOURCE source) throws Exception
        {
            Logger.get().d(TAG, "getSource()");

            switch (source)
            {
                case FLEET_VERSION:
                    return String.valueOf(4420);
                case COUNTER:
                    return String.valueOf(mCounter);
                case DRIVER:
                    return Driver.get().getDriver().Key;
                case PNA_NUMBER:
                    return String.valueOf(mProtocolId);
                case UTC_TIME:
                    return PortalMsgOut.getTimeProtocolString(System.currentTimeMillis());
                default:
                    throw new Exception("source not implemented");
            }
        }

        private DataToJson.Result buildJson() throws Exception
        {
            Logger.get().d(TAG, "buildJson()");

            // The JSON description is chosen by name; protocol 18 looks up "pna_18_json",
            // formatted with YellowFleetApp.PortalMassageLocale.
            return DataToJson.Builder(String.format(YellowFleetApp.PortalMassageLocale, "pna_%d_json", mProtocolId))
                    .valuesAsList(mValues)
                    .execute();
        }
    }

    // checks whether a value fits the column type; with primitives only a plain String counts as STRING
    static boolean isType(ParsePnaDescriptionFile.TYPE type, Object value, boolean primitives) throws Exception
    {
        switch (type)
        {
            // Strict: a Long is rejected here, while LONG and LONG_STRING both accept Integer.
            case INTEGER:
                return (value instanceof Integer);

            case LONG_STRING:
                return (value instanceof Long) || (value instanceof String) || (value instanceof Integer);

            case LONG:
                return (value instanceof Long) || (value instanceof Integer);

            case SHORT:
                return (value instanceof Short);

            case FLOAT:
                return (value instanceof Float);

            case DOUBLE:
                return (value instanceof Double);

            case STRING:
                if (primitives)
                    return (value instanceof String);
                else
                    return (value instanceof String) ||
                            (value instanceof JSONObject) ||
                            (value instanceof JSONArray);

            case STRING_ARRAY:
                return (value instanceof JSONArray) || (value instanceof String[]);

            case JSON_ARRAY:
                return (value instanceof JSONArray);

            case JSON:
                // JSON columns accept any value, including null.
                return true;
        }

        // Reached only for a TYPE constant that has no case above.
        throw new Exception("type not implemented");
    }
}
