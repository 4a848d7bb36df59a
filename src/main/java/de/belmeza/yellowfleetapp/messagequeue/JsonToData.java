/*
 * Undoes the string escaping on a received JSON object. build derives the raw resource name from
 * the message type. The constructor walks the first jobject of that XML description with
 * parseJObject and fetchField and collects the key path of every escaped STRING field. convert
 * then unescapes the values at those paths in place and returns the same object.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import android.annotation.SuppressLint;
import android.util.Xml;

import de.belmeza.yellowfleetapp.app.ParsePnaDescriptionFile;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class JsonToData {

    /**
     * Each entry is the chain of object names from the root down to one escaped field; the set
     * keeps each path once, as lists compare by content.
     */
    private final Set<List<String>> mEscapedFields;

    /**
     * For message type 12 the raw resource read is pna_12_json.
     */
    public static JsonToData build(int messageType) throws Exception {
        @SuppressLint("DefaultLocale") String _resName = String.format(YellowFleetApp.PortalMassageLocale, "pna_%d_json", messageType);
        return new JsonToData(_resName);
    }

    @SuppressWarnings("resource")
    @SuppressLint("DiscouragedApi")
    private JsonToData(String resName) throws Exception {
        mEscapedFields = new HashSet<>();

        int res = YellowFleetApp.getAppContext().getResources().getIdentifier(resName, "raw", YellowFleetApp.getAppContext().getPackageName());
        try (InputStream in = YellowFleetApp.getAppContext().getResources().openRawResource(res)) {
            XmlPullParser _xml = Xml.newPullParser();
            _xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            _xml.setInput(in, null);

            _xml.nextTag();
            _xml.require(XmlPullParser.START_TAG, null, "content");

            while (_xml.next() != XmlPullParser.END_TAG) {
                if (_xml.getEventType() == XmlPullParser.START_TAG && _xml.getName().equals("jobject")) {
                    parseJObject(_xml, mEscapedFields, new ArrayList<>());
                    return;
                }
            }

            throw new NullPointerException("Valid 'jobject' entry not found");
        }
    }

    /**
     * path is shared across the recursion: a named jobject pushes its name before reading its
     * children and pops it after its closing tag, so siblings see the same prefix; an unnamed
     * jobject adds no level.
     */
    private static void parseJObject(XmlPullParser _xml, Set<List<String>> result, List<String> path) throws Exception {
        String _name = _xml.getAttributeValue(null, "name");
        if (_name != null)
            path.add(_name);

        while (!(_xml.next() == XmlPullParser.END_TAG && _xml.getName().equals("jobject"))) {
            if (_xml.getEventType() != XmlPullParser.START_TAG)
                continue;

            switch (_xml.getName()) {
                case "jobject":
                    parseJObject(_xml, result, path);
                    break;
                case "jprop":
                    fetchField(_xml, result, path);
                    break;
            }
        }

        if (_name != null)
            path.remove(path.size() - 1);
    }

    @SuppressWarnings("ConstantConditions")
    private static void fetchField(XmlPullParser _xml, Set<List<String>> result, List<String> path) throws Exception {
        // The type is checked before the name, so a non-STRING jprop without a name is ignored
        // without error.
        String _type = _xml.getAttributeValue(null, "type");
        if (_type == null)
            throw new Exception("type not implemented");
        // nur STRING-Felder werden berücksichtigt
        if (ParsePnaDescriptionFile.TYPE.get(_type.toLowerCase()) != ParsePnaDescriptionFile.TYPE.STRING)
            return;

        String _name = _xml.getAttributeValue(null, "name");

        String _escape = _xml.getAttributeValue(null, "escape");
        final boolean _isEscape = _escape != null && (_escape.equalsIgnoreCase("true") || _escape.equalsIgnoreCase("yes") || _escape.equals("1"));

        //noinspection VariableNotUsedInsideIf
        if (_name == null)
            throw new Exception("name not implemented");

        // The path is copied so that later pushes and pops on the shared list leave stored entries
        // intact; a field b inside object a is stored as ["a","b"].
        if (_isEscape) {
            List<String> _path = new ArrayList<>(path);
            _path.add(_name);
            result.add(_path);
        }
    }

    public JSONObject convert(JSONObject value) throws Exception {
        for (List<String> field : mEscapedFields) {
            if (field.isEmpty())
                continue;

            // Walks to the parent object; a missing intermediate object makes getJSONObject throw,
            // which aborts the whole conversion.
            JSONObject _node = value;
            for (int i = 0; i < field.size() - 1; i++)
                _node = _node.getJSONObject(field.get(i));

            final String _name = field.get(field.size() - 1);
            final String _fieldValue = _node.optString(_name);
            // optString returns "" for a missing field as well as for an empty one, so both are
            // left unchanged.
            if (_fieldValue.isEmpty())
                continue;

            _node.put(_name, CompressibleJSONObject.unescape(_fieldValue, true));
        }

        return value;
    }
}
