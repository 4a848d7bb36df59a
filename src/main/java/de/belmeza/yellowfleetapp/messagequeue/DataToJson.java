/*
 * Builds a JSON payload from an XML description stored as a raw resource and from values supplied
 * by the caller. Builder creates the instance, and valuesAsList and valuesAsObjects append values
 * whose list position is the "order" index the description refers to. execute reads compression
 * settings from the root "content" element, then parse finds the first jobject, which
 * createJObject fills through createJProp. The result is plain JSON, or JSON that is
 * Gzip-compressed and Base64-encoded, returned together with the compression field data.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import android.annotation.SuppressLint;
import android.util.Pair;
import android.util.Xml;

import de.belmeza.yellowfleetapp.app.ParsePnaDescriptionFile;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/** Bildet den JSON-Kopf der PNAs nach
 *
 * Aus der XML-Beschreibung (raw-Ressource) und den übergebenen Werten wird ein JSON-Objekt erzeugt,
 * das optional komprimiert (Gzip + Base64) wird.
 */
public class DataToJson
{

    /**
     * Result of execute: the payload, whether the requested compression was automatic (-1), the
     * value index of the compression field and the compression type actually used; the last two
     * are -1 when the description has no compression settings.
     */
    public static class Result
    {
        public final String Payload;
        public final boolean ChangeCompressionField;
        public final int CompressionFieldOrder;
        public final int CompressionField;

        private Result(final String payload, final boolean isCompressionField, final int compressionFieldOrder, final int compressionField)
        {
            Payload = payload;
            ChangeCompressionField = isCompressionField;
            CompressionFieldOrder = compressionFieldOrder;
            CompressionField = compressionField;
        }
    }

    private final List<Object> mValues;
    private final String mResName;

    public static DataToJson Builder(String resName)
    {
        return new DataToJson(resName);
    }

    private DataToJson(String resName)
    {
        mResName = resName;
        mValues = new ArrayList<>();
    }

    /**
     * Values are appended, so calls can be chained and mixed; the first value appended has order
     * 0.
     */
    public DataToJson valuesAsList(List<Object> values)
    {
        mValues.addAll(values);
        return this;
    }

    public DataToJson valuesAsObjects(Object... values)
    {
        Collections.addAll(mValues, values);
        return this;
    }

    @SuppressLint("DiscouragedApi")
    public Result execute() throws Exception
    {
        // An unknown resource name gives id 0, for which openRawResource throws, so the raw
        // resource must exist.
        int res = YellowFleetApp.getAppContext().getResources().getIdentifier(mResName, "raw", YellowFleetApp.getAppContext().getPackageName());
        try (InputStream in = YellowFleetApp.getAppContext().getResources().openRawResource(res))
        {
            XmlPullParser _xml = Xml.newPullParser();
            _xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            _xml.setInput(in, null);

            _xml.nextTag();
            _xml.require(XmlPullParser.START_TAG, null, "content");

            // Integer.MAX_VALUE marks a setting that is absent; compression is considered only
            // when all four are set.
            int _compressionSource = Integer.MAX_VALUE;
            int _compressionField = Integer.MAX_VALUE;
            int _compressionTypeText = Integer.MAX_VALUE;
            int _compressionTypeZip = Integer.MAX_VALUE;

            for (int i = 0; i < _xml.getAttributeCount(); i++)
            {
                switch (_xml.getAttributeName(i))
                {
                    case "compressionTypeZip":
                        _compressionTypeZip = Integer.parseInt(_xml.getAttributeValue(i));
                        break;
                    case "compressionTypeText":
                        _compressionTypeText = Integer.parseInt(_xml.getAttributeValue(i));
                        break;
                    // The requested compression is not read from the XML but from the value at
                    // this index, and only when the index is inside the list and holds an Integer;
                    // otherwise _compressionField stays unset and the JSON goes out uncompressed.
                    case "compressionSource":
                        _compressionSource = Integer.parseInt(_xml.getAttributeValue(i));
                        // der Wert an dieser Position gibt die gewünschte Kompression an
                        if (mValues.size() > _compressionSource && mValues.get(_compressionSource) instanceof Integer)
                            _compressionField = (Integer) mValues.get(_compressionSource);
                        break;
                }
            }

            String _payload = parse(_xml).toString();

            if (_compressionTypeText != Integer.MAX_VALUE && _compressionTypeZip != Integer.MAX_VALUE && _compressionField != Integer.MAX_VALUE && _compressionSource != Integer.MAX_VALUE)
            {
                // Gzip-komprimieren und Base64-kodieren
                final byte[] _compressed = GzipUtils.compress(_payload.getBytes(StandardCharsets.UTF_8));
                final String _base64 = Base64YF.encode(_compressed);

                // With compressionTypeText 0 and compressionTypeZip 1, a requested 1 always yields
                // Base64; -1 lets size decide, so 900 characters of JSON that encode to 400 go
                // compressed; any other value, such as 0, sends plain JSON.
                if (_compressionField == _compressionTypeZip || (_compressionField == -1 && _base64.length() < _payload.length()))
                    return new Result(_base64, _compressionField == -1, _compressionSource, _compressionTypeZip);
                else
                    return new Result(_payload, _compressionField == -1, _compressionSource, _compressionTypeText);
            }

            // keine Kompressionsangaben vorhanden, JSON unkomprimiert zurückgeben
            return new Result(_payload, false, -1, -1);
        }
    }

    private JSONObject parse(XmlPullParser _xml) throws Exception
    {
        // Returns the first jobject start tag it finds; if any end tag comes first, such as the
        // closing content tag, it throws a NullPointerException.
        while (_xml.next() != XmlPullParser.END_TAG)
        {
            if (_xml.getEventType() == XmlPullParser.START_TAG && _xml.getName().equals("jobject"))
            {
                return createJObject(_xml);
            }
        }
        throw new NullPointerException("Valid 'jobject' entry not found");
    }

    private JSONObject createJObject(XmlPullParser _xml) throws Exception
    {
        _xml.require(XmlPullParser.START_TAG, null, "jobject");
        final JSONObject _jobject = new JSONObject();

        // A nested jobject consumes its own closing tag in the recursive call, so only this
        // object's closing tag ends the loop; the jprop end tags are skipped by the check below.
        while (!(_xml.next() == XmlPullParser.END_TAG && _xml.getName().equals("jobject")))
        {
            if (_xml.getEventType() != XmlPullParser.START_TAG)
                continue;

            switch (_xml.getName())
            {
                case "jobject":
                    // ignoriere verschachtelte JSON-Strukturen für fest verdrahtete Felder
                    createJObject(_xml);
                    break;
                case "jprop":
                    final Pair<String, Object> _field = createJProp(_xml);
                    // null means an optional value is absent, so the property is left out of the
                    // JSON.
                    if (_field != null)
                        _jobject.put(_field.first, _field.second);
                    break;
            }
        }

        return _jobject;
    }

    @SuppressWarnings("ConstantConditions")
    private Pair<String, Object> createJProp(XmlPullParser _xml) throws Exception
    {
        // type, name and order are required; escape counts as set for "true" or "yes" in any
        // letter case, or for "1".
        _xml.require(XmlPullParser.START_TAG, null, "jprop");

        String _type = _xml.getAttributeValue(null, "type");
        if (_type == null)
            throw new Exception("type not implemented");

        String _name = _xml.getAttributeValue(null, "name");
        if (_name == null)
            throw new Exception("name not implemented");

        String _index = _xml.getAttributeValue(null, "order");
        if (_index == null)
            throw new Exception("order not implemented");

        String _required = _xml.getAttributeValue(null, "required");

        String _escape = _xml.getAttributeValue(null, "escape");
        final boolean _isEscape = _escape != null && (_escape.equalsIgnoreCase("true") || _escape.equalsIgnoreCase("yes") || _escape.equals("1"));

        final ParsePnaDescriptionFile.TYPE _jType = ParsePnaDescriptionFile.TYPE.get(_type.toLowerCase());
        final int _order = Integer.parseInt(_index);

        // Standardfall, das oben definierte Element gibt es gar nicht und kommt somit nicht mit in den JSON
        if (mValues.size() <= _order && _required != null && _required.equalsIgnoreCase("false"))
            return null;

        // If the index lies beyond the list and required is missing or not "false", this get
        // throws IndexOutOfBoundsException, so such values must be supplied.
        Object _value = mValues.get(_order);

        // A String array for a string-array field becomes a JSONArray, escaping each element when
        // escape is set, before the type check sees it.
        if (_jType == ParsePnaDescriptionFile.TYPE.STRING_ARRAY && _value instanceof String[])
        {
            JSONArray _ja = new JSONArray();
            for (String s : ((String[]) _value))
            {
                if (_isEscape)
                    _ja.put(CompressibleJSONObject.escape(s));
                else
                    _ja.put(s);
            }
            _value = _ja;
        }

        if (!PNAProcessor.isType(_jType, _value, true))
            throw new Exception("wrong value type");

        // Escaping of single values applies to STRING fields and to LONG_STRING fields that hold a
        // String.
        if (_isEscape && (_jType == ParsePnaDescriptionFile.TYPE.STRING || (_jType == ParsePnaDescriptionFile.TYPE.LONG_STRING && _value instanceof String)))
            return new Pair<>(_name, CompressibleJSONObject.escape((String) _value));
        else
            return new Pair<>(_name, _value);
    }

}
