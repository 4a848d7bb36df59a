/*
 * Holds one message: a command id, an optional request id and return code, and named parameters
 * kept in separate maps per value type. parse fills the object from a JSON string, and getJSON
 * builds a JSON object with command, requestId, returnCode and params keys. addParam creates the
 * maps lazily, while parse creates all of them at once. Every getter returns null when its map is
 * absent or the name is missing.
 */
package de.velravik.android.mti.extension;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MTI JSON data class. To get a JSON string from the object, user getJSON() method. To get a MTIJsonData object, user Constructor with the JSON string.
 */
public class MTIJsonData
{
    /**
     * Top-level JSON keys that both parse and getJSON use.
     */
    private final static String COMMAND = "command";
    private final static String REQUEST_ID = "requestId";
    private final static String RETURN_CODE = "returnCode";
    private final static String PARAMS = "params";

    private String commandId = null;
    /**
     * Set only by parse, so getInitJSON returns null for objects built with the no-argument
     * constructor.
     */
    private String jsonString;
    /**
     * One map per value type; the same name can sit in several maps at once, because addParam
     * replaces a value only within its own type.
     */
    private Map<String, String> paramsString = null;
    private Map<String, Double> paramsDouble = null;
    private Map<String, Integer> paramsInteger = null;
    private Map<String, Integer[]> paramsIntegerArray = null;
    private Map<String, Boolean> paramsBoolean = null;
    private Integer requestId = null;
    private Integer returnCode = null;

    /**
     * Constructor
     * @param json String containing the message to parse
     */
    public MTIJsonData(String json)
    {
        parse(json);
    }

    /**
     * Constructor
     */
    public MTIJsonData()
    {

    }

    /**
     * Add a String parameter to the MTIJsonData object. Overwrites an existing parameter with the same name.
     * @param name Key name of the parameter
     * @param value The String value
     */
    public void addParam(String name, String value)
    {
        if (paramsString == null)
        {
            paramsString = new HashMap<String, String>();
        }
        if (paramsString.containsKey(name))
        {
            paramsString.remove(name);
        }
        paramsString.put(name, value);
    }

    /**
     * Add a Integer parameter to the MTIJsonData object. Overwrites an existing parameter with the same name.
     * @param name Key name of the parameter
     * @param value The Integer value
     */
    public void addParam(String name, int value)
    {
        if (paramsInteger == null)
        {
            paramsInteger = new HashMap<String, Integer>();
        }
        if (paramsInteger.containsKey(name))
        {
            paramsInteger.remove(name);
        }
        paramsInteger.put(name, value);
    }

    /**
     * Add a Integer array parameter to the MTIJsonData object. Overwrites an existing parameter with the same name.
     * @param name Key name of the parameter
     * @param value The Integer array value
     */
    public void addParam(String name, Integer[] value)
    {
        if (paramsIntegerArray == null)
        {
            paramsIntegerArray = new HashMap<String, Integer[]>();
        }
        if (paramsIntegerArray.containsKey(name))
        {
            paramsIntegerArray.remove(name);
        }
        // The array is stored by reference, so changes made to it after this call show up in
        // getJSON.
        paramsIntegerArray.put(name, value);
    }

    /**
     * Add a double parameter to the MTIJsonData object. Overwrites an existing parameter with the same name.
     * @param name Key name of the parameter
     * @param value The double value
     */
    public void addParam(String name, double value)
    {
        if (paramsDouble == null)
        {
            paramsDouble = new HashMap<String, Double>();
        }
        if (paramsDouble.containsKey(name))
        {
            paramsDouble.remove(name);
        }
        paramsDouble.put(name, value);
    }

    /**
     * Add a boolean parameter to the MTIJsonData object. Overwrites an existing parameter with the same name.
     * @param name Key name of the parameter
     * @param value The boolean value
     */
    public void addParam(String name, boolean value)
    {
        if (paramsBoolean == null)
        {
            paramsBoolean = new HashMap<String, Boolean>();
        }
        if (paramsBoolean.containsKey(name))
        {
            paramsBoolean.remove(name);
        }
        paramsBoolean.put(name, value);
    }

    /**
     *
     * Get a boolean typed parameter of the MTIJsonData object
     * @param name Key name of the parameter
     * @return Boolean value of the element
     */
    public Boolean getBooleanParam(String name)
    {
        // Returns null both when no boolean was ever added and when this name is missing; the
        // other typed getters behave the same way.
        if (paramsBoolean == null)
        {
            return null;
        }
        return paramsBoolean.get(name);
    }

    /**
     * Get the command id of this JSON Data Element
     * @return The command id of this JSON Data Element
     */
    public String getCommandId()
    {
        return commandId;
    }

    /**
     * Set the command Id of this JSON Data Element
     * @param commandId New command Id of this JSON Data Element
     */
    public void setCommandId(String commandId)
    {
        this.commandId = commandId;
    }

    /**
     * Get a Double typed parameter of the MTIJsonData object
     * @param name Key name of the parameter
     * @return Double value of the element
     */
    public Double getDoubleParam(String name)
    {
        if (paramsDouble == null)
        {
            return null;
        }
        return paramsDouble.get(name);
    }

    /**
     * A getter method to return the initially set JSON representation.
     *
     * @return The Raw JSON data as a string
     */
    public String getInitJSON()
    {
        return jsonString;
    }

    /**
     * Get a Integer array typed parameter of the MTIJsonData object
     * @param name Key name of the parameter
     * @return Integer array value of the element
     */
    public Integer[] getIntArrayParam(String name)
    {
        if (paramsIntegerArray == null)
        {
            return null;
        }
        return paramsIntegerArray.get(name);
    }

    /**
     * Get a Integer typed parameter of the MTIJsonData object
     * @param name Key name of the parameter
     * @return Integer value of the element
     */
    public Integer getIntParam(String name)
    {
        if (paramsInteger == null)
        {
            return null;
        }
        return paramsInteger.get(name);
    }

    /**
     * Get the complete object in its JSON representation.
     * @return Actual JSON String
     */
    public String getJSON()
    {
        // Without a command id there is no message, so null is returned.
        if (commandId == null)
        {
            return null;
        }
        JSONObject result = new JSONObject();
        try
        {
            result.put(COMMAND, commandId);

            // requestId and returnCode are written only when set, so absent values leave their
            // keys out.
            if(requestId != null)
            {
                result.put(REQUEST_ID, requestId);
            }
            if(returnCode != null)
            {
                result.put(RETURN_CODE, returnCode);
            }

            // params is always written, even as {}. Types are written in a fixed order, so a name
            // used in several maps ends with the last type written: after addParam("x","a") and
            // addParam("x",true), params holds x=true.
            JSONObject params = new JSONObject();
            if (paramsString != null)
            {
                for (String key : paramsString.keySet())
                {
                    params.put(key, paramsString.get(key));
                }
            }
            if (paramsDouble != null)
            {
                for (String key : paramsDouble.keySet())
                {
                    // JSONObject.put rejects NaN and infinite doubles with JSONException, which
                    // leaves the params key out of the result.
                    params.put(key, paramsDouble.get(key));
                }
            }
            if (paramsInteger != null)
            {
                for (String key : paramsInteger.keySet())
                {
                    params.put(key, paramsInteger.get(key));
                }
            }
            if (paramsIntegerArray != null)
            {
                for (String key : paramsIntegerArray.keySet())
                {
                    Integer[] values = paramsIntegerArray.get(key);
                    // A null array is skipped; the other arrays are copied element by element into
                    // a JSONArray in index order.
                    if (values != null)
                    {
                        JSONArray array = new JSONArray();
                        for (Integer value : values)
                        {
                            array.put(value);
                        }
                        params.put(key, array);
                    }
                }
            }
            if (paramsBoolean != null)
            {
                for (String key : paramsBoolean.keySet())
                {
                    params.put(key, paramsBoolean.get(key));
                }
            }
            result.put(PARAMS, params);
        }
        catch (JSONException e)
        {

        }
        // After a JSONException, the keys written so far are still returned.
        return result.toString();
    }

    /**
     * Returns the method id of the command id of this JSON Data Element.
     * @return The method id of the command id of this JSON Data Element
     */
    public String getMethodId()
    {
        if (commandId == null)
        {
            return null;
        }
        // Takes the text after the first dot, so ApiListener.initResult gives initResult. A
        // command without a dot gives the whole id, because indexOf returns -1 and substring then
        // starts at 0.
        return commandId.substring(commandId.indexOf(".") + 1);
    }

    /**
     * Returns the requestId of this JSON Data Element.
     * @return The requestId of this JSON Data Element
     */
    public Integer getRequestId()
    {
        return requestId;
    }

    /**
     * Sets the requestId of this JSON Data Element.
     * @param requestId The requestId of this JSON Data Element
     */
    public void setRequestId(int requestId)
    {
        // Takes an int, so a request id can be set but not cleared back to null.
        this.requestId = requestId;
    }

    /**
     * Returns the returnCode of this JSON Data Element.
     * @return The returnCode of this JSON Data Element
     */
    public Integer getReturnCode()
    {
        return returnCode;
    }

    /**
     * Sets the returnCode of this JSON Data Element.
     * @param returnCode The returnCode of this JSON Data Element
     */
    public void setReturnCode(int returnCode)
    {
        this.returnCode = returnCode;
    }

    /**
     * Get a String typed parameter of the MTIJsonData object
     * @param name Key name of the parameter
     * @return String value of the element
     */
    public String getStringParam(String name)
    {
        if (paramsString == null)
        {
            return null;
        }
        return paramsString.get(name);
    }

    /**
     * Re-Initializes the internal structure of the object by parsing the given jsonString
     * @param jsonString String containing the message to parse
     */
    public void parse(String jsonString)
    {
        // A null string leaves the object unchanged, including any values parsed or added earlier.
        if (jsonString == null)
        {
            return;
        }
        // Stored before parsing, so getInitJSON returns the raw text even when parsing fails.
        this.jsonString = jsonString;

        JSONObject json;
        JSONObject params;

        try
        {
            json = new JSONObject(jsonString);
            // Invalid JSON or a missing command throws before anything below runs, so the ids and
            // parameters keep their earlier values.
            commandId = json.getString(COMMAND);
            // requestId and returnCode share one try, so returnCode is read only when requestId is
            // present: {"command":"A.b","returnCode":3,"params":{}} leaves both null, while a
            // missing returnCode alone still keeps requestId.
            try
            {
                requestId = json.getInt(REQUEST_ID);
                returnCode = json.getInt(RETURN_CODE);
            }
            catch (JSONException e)
            {

            }
            // A missing params object throws here, before the maps are reset, so the command and
            // ids may already be updated while earlier parameters remain.
            params = json.getJSONObject(PARAMS);
            // Fresh maps replace all earlier parameters, including ones added through addParam.
            paramsString = new HashMap<String, String>();
            paramsDouble = new HashMap<String, Double>();
            paramsInteger = new HashMap<String, Integer>();
            paramsIntegerArray = new HashMap<String, Integer[]>();
            paramsBoolean = new HashMap<String, Boolean>();
            Iterator<String> iter = params.keys();
            while (iter.hasNext())
            {
                String key = iter.next();
                // Each value is sorted by the class org.json produced while parsing. Strings,
                // Doubles, Integers and Booleans go to their maps, and any other class, such as
                // Long, a nested JSONObject, a JSONArray or JSONObject.NULL, is dropped, so parse
                // never fills integer arrays.
                Class<?> clazz = params.get(key).getClass();
                if (clazz.equals(String.class))
                {
                    String value = params.getString(key);
                    paramsString.put(key, value);
                }
                else if (clazz.equals(Double.class))
                {
                    double value = params.getDouble(key);
                    paramsDouble.put(key, value);
                }
                else if (clazz.equals(Integer.class))
                {
                    int value = params.getInt(key);
                    paramsInteger.put(key, value);
                }
                else if (clazz.equals(Boolean.class))
                {
                    boolean value = params.getBoolean(key);
                    paramsBoolean.put(key, value);
                }
            }
        }
        catch (JSONException e)
        {

        }
    }

    /**
     * Classifies a value by its text alone: true or false gives Boolean, digits on both sides of
     * one dot give Double, plain digits give Integer, and anything else gives String. So 12.50 is
     * Double, while -3, .5 and 1e5 are String, because signs, leading dots and exponents do not
     * match.
     */
    private Class<?> getJSONType(String jsonValue)
    {
        if (jsonValue.matches("true|false"))
        {
            return Boolean.class;
        }
        if (jsonValue.matches("[0-9]+\\.[0-9]+"))
        {
            return Double.class;
        }
        if (jsonValue.matches("[0-9]+"))
        {
            return Integer.class;
        }
        return String.class;
    }
}
