/*
 * Parses the bundled reporter_pna_description XML resource into a map from pna number to the list
 * of column descriptors for that pna. execute opens the resource and checks the reporter root
 * element. readPnas walks each pna child, readCols collects its col elements, and readCol builds
 * one Colunm from the col attributes through the get helpers and enum lookups. Parsing is one
 * forward pass of a single pull parser, so each reader must leave the parser just past the element
 * it handled. An optional consumer is told of pna numbers flagged for deletion as they are met.
 */
package de.belmeza.yellowfleetapp.app;

import android.util.Xml;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParsePnaDescriptionFile {

	// We don't use namespaces
	private static final String				NAMESPACE	= null;
	private static final String				TAG			= "ParseXml";


	/**
	 * Static and synchronized, so concurrent callers parse one at a time on the class lock; any
	 * parse or lookup error propagates out as the thrown exception.
	 */
	public static synchronized Map<Integer, List<Colunm>> execute(final Consumer<Integer> consumer) throws Throwable {
		InputStream in = YellowFleetApp.getAppContext().getResources().openRawResource(R.raw.reporter_pna_description);

		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);
		// nextTag skips the prolog and whitespace to the root start tag, and require throws if
		// that root is not reporter.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "reporter");
		return readPnas(parser, consumer);
	}


	private static Map<Integer, List<Colunm>> readPnas(XmlPullParser parser, final Consumer<Integer> consumer) throws Throwable {
		Map<Integer, List<Colunm>> pnaMap = new HashMap<>();

		// The first end tag seen at this level is </reporter>, because readCols consumes each
		// </pna>; whitespace text between pna elements is skipped by the check below.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			parser.require(XmlPullParser.START_TAG, NAMESPACE, "pna");
			String pna = parser.getAttributeValue(null, "number");
			if(pna == null) {
				Logger.get().e(TAG, "readPnas() - missing pna number");
				continue;
			}
			// A non-numeric number attribute throws NumberFormatException and aborts the whole
			// parse.
			int pnaNumber = Integer.parseInt(pna);
			String delete = parser.getAttributeValue(null, "delete");
			// The match is case-sensitive, so only delete="true" counts. The consumer runs before
			// the cols are read, so it still sees the number if a later col fails.
			if(consumer != null && Objects.equals(delete, "true"))
				consumer.consume(pnaNumber);
			// nextTag requires cols to be the first element inside pna, with only whitespace
			// before it.
			parser.nextTag(); // cols
			parser.require(XmlPullParser.START_TAG, NAMESPACE, "cols");
			List<Colunm> cols = readCols(parser);
			// A repeated pna number replaces the earlier column list.
			pnaMap.put(pnaNumber, cols);
		}

		return pnaMap;
	}


	private static List<Colunm> readCols(XmlPullParser parser) throws Exception {
		List<Colunm> cols = new ArrayList<>();

		while (true) {
			parser.next();
			// Stops only at </pna>, so the </col> and </cols> end tags fall through to the
			// start-tag check and are skipped. For example, <pna><cols><col/><col/></cols></pna>
			// yields two entries.
			if(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("pna"))
				break;

			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			parser.require(XmlPullParser.START_TAG, NAMESPACE, "col");
			cols.add(readCol(parser));
		}

		return cols;
	}


	/**
	 * Reads only attributes of the current start tag and never advances the parser, so readCols
	 * stays in step.
	 */
	private static Colunm readCol(XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "col");

		TYPE type = getType(parser);
		DATA_TYPE dataType = getDataType(parser);
		SOURCE source = getSource(parser);
		int order = getOrder(parser);
		String name = getName(parser);
		boolean required = getRequired(parser);
		boolean escaped = getEscaped(parser);

		return new Colunm(dataType, type, order, source, name, required, escaped);
	}


	private static boolean getEscaped(XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "col");
		String escaped = parser.getAttributeValue(null, "escape");
		// For example, "YES" gives true, "2" gives false, and an absent attribute gives false.
		return escaped != null && (escaped.equalsIgnoreCase("true") || escaped.equalsIgnoreCase("yes") || escaped.equals("1"));
	}


	/**
	 * DataType and Type are fixed at construction; the remaining fields are public and may be
	 * changed by callers.
	 */
	public static class Colunm {
		public final DATA_TYPE DataType;
		public final TYPE      Type;
		public int             Order;
		public SOURCE          Source;
		public String          Name;
		public boolean         Required;
		public boolean         Escaped;


		public Colunm(final DATA_TYPE dataType, final TYPE type, int order, SOURCE source, String name, boolean required, boolean escaped) {
			this.DataType = dataType;
			this.Type = type;
			this.Order = order;
			this.Source = source;
			this.Name = name;
			this.Required = required;
			this.Escaped = escaped;
		}


	}

	private static TYPE getType(XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "col");
		String type = parser.getAttributeValue(null, "type");
		if (type != null) {
			// Lowercased first, so "INT" maps to INTEGER; datatype and source values are matched
			// exactly as written.
			return TYPE.get(type.toLowerCase());
		}
		return null;
	}


	private static DATA_TYPE getDataType(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "col");
		String type = parser.getAttributeValue(null, "datatype");
		if (type != null) {
			return DATA_TYPE.get(type);
		}
		return null;
	}


	private static SOURCE getSource(XmlPullParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "col");
		String source = parser.getAttributeValue(null, "source");
		if (source != null) {
			return SOURCE.get(source);
		}
		return null;
	}


	private static int getOrder(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "col");
		String order = parser.getAttributeValue(null, "order");
		// -1 marks a col with no order attribute.
		if(order == null)
			return -1;
		return Integer.parseInt(order);
	}


	private static String getName(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "col");
		return parser.getAttributeValue(null, "name");
	}


	private static boolean getRequired(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "col");
		String required = parser.getAttributeValue(null, "required");
		// Required unless the column says required="false", as DataToJson reads it.
		return !"false".equalsIgnoreCase(required);
	}


	public enum	TYPE {
		FLOAT,
		INTEGER, STRING, JSON, BUILD_JSON, DOUBLE, SHORT, LONG, LONG_STRING, STRING_ARRAY, JSON_ARRAY;

		/**
		 * Any value not listed throws, aborting the whole parse.
		 */
		public static TYPE get(final String value) throws Exception {
			switch (value) {
			case "int":
			case "integer":
				return INTEGER;
			case "string":
			case "text":
				return STRING;
			case "json":
				return JSON;
			case "build-json":
				return BUILD_JSON;
			case "float":
				return FLOAT;
			case "double":
				return DOUBLE;
			case "long":
				return LONG;
			case "short":
				return SHORT;
			case "long|string":
				return LONG_STRING;
			case "stringarray":
				return STRING_ARRAY;
			case "jsonarray":
				return JSON_ARRAY;
			default:
				throw new Exception(String.format("type not implemented: %s", value));
			}
		}
	}

	public enum	SOURCE {
		DRIVER, COUNTER, PNA_NUMBER, DATA_TYPE, FLEET_VERSION, DATA_LENGTH, CHECKSUM, UTC_TIME;

		public static SOURCE get(String value) throws Exception {
			switch (value) {
			case "driver":
				return DRIVER;
			case "counter":
				return COUNTER;
			case "pna-number":
				return PNA_NUMBER;
			case "data-type":
				return DATA_TYPE;
			case "data-length":
				return DATA_LENGTH;
			case "fleet-version":
				return FLEET_VERSION;
			case "checksum":
				return CHECKSUM;
			// The attribute value "time" selects UTC_TIME.
			case "time":
				return UTC_TIME;
			default:
				throw new Exception(String.format("source type not implemented: %s", value));
			}
		}
	}

	public enum	DATA_TYPE {
		AUTO, INPUT, ZERO, EMPTY;

		/**
		 * Never throws: any unmatched value, including "empty", yields EMPTY, whereas a missing
		 * datatype attribute leaves the column's DataType null.
		 */
		public static DATA_TYPE get(String value) {
			switch (value) {
			case "auto":
				return AUTO;
			case "input":
				return INPUT;
			case "zero":
				return ZERO;
			default:
			}
			return EMPTY;
		}
	}

}
