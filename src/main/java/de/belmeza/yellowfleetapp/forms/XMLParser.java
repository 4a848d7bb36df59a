/*
 * Turns an XML form description into a `CustomDialogTable`. `parse` builds a DOM with external
 * entities switched off where the parser supports it, then hands the first top-level `d` element
 * to `readForm`. `readForm` reads the form attributes and collects fields from every `e` element
 * under its `es` children. For each field, `readField` maps short attribute codes to entry
 * properties, gathers dropdown labels for spinners, and for sub-forms recurses into a nested `d`
 * with `embedded` set, which forbids any deeper sub-form. `execute` catches every failure, logs it
 * and returns an empty table.
 */
package de.belmeza.yellowfleetapp.forms;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser
{
	private static final String TAG = "YFForm-XMLParser";

	/**
	 * Any exception, such as malformed XML, a non-numeric attribute or a forbidden third level,
	 * ends here and yields a default-constructed table, so to the caller a failed parse looks like
	 * an empty form.
	 */
	public static CustomDialogTable execute(String xml)
	{
		Logger.get().d(TAG, "execute() - xml: " + xml);
		try
		{
			return parse(xml);
		}
		catch (Exception e)
		{
			Logger.get().e(TAG, "XMLParser()", e);
			return new CustomDialogTable();
		}
	}

	/**
	 * Walks the direct `se` children and, inside each, their direct `l` children; texts from
	 * several `se` blocks are concatenated in document order. For example,
	 * `<se><l>A</l><l>B</l></se>` gives `[A, B]`.
	 */
	private static List<String> readDropbox(Node parent)
	{
		List<String> items = new ArrayList<>();

		Node node = parent.getFirstChild();
		while (node != null)
		{
			if (node.getNodeType() == Node.ELEMENT_NODE &&
				node.getNodeName().equals("se"))
			{
				NodeList nl = node.getChildNodes();
				for (int i=0;i<nl.getLength();i++)
				{
					Node n = nl.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE &&
						n.getNodeName().equals("l"))
					{
						items.add(n.getTextContent());
					}
				}
			}
			node = node.getNextSibling();
		}

		return items;
	}

	/**
	 * `getAttributes` returns null for non-element nodes, in which case the map stays empty.
	 */
	private static Map<String, String> readAnyAttributes(Node parent)
	{
		Map<String, String> attr = new HashMap<>();

		NamedNodeMap nnm = parent.getAttributes();
		if (nnm != null)
		{
			for (int j = 0; j < nnm.getLength(); j++)
			{
				Node nm = nnm.item(j);
				attr.put(nm.getNodeName(),nm.getNodeValue());
			}
		}
		return attr;
	}

	/**
	 * An element without attributes returns a default entry without its children being read.
	 * Unknown attribute keys are ignored, and the `HashMap` order does not matter because each key
	 * sets its own property.
	 */
	private static CustomDialogTable.CustomDialogEntry readField(Node parent, boolean embedded)
	{
		Map<String, String> attr = readAnyAttributes(parent);

		if (attr.isEmpty())
		{
			return new CustomDialogTable.CustomDialogEntry();
		}

		CustomDialogTable.CustomDialogEntry c = new CustomDialogTable.CustomDialogEntry();
		for (Map.Entry<String, String> e : attr.entrySet())
		{
			switch(e.getKey())
			{
				case "n":
					c.Title = e.getValue();
					break;

				case "t":
					// A value outside the short range, or one that is not numeric, throws
					// `NumberFormatException` up to `execute`.
					c.Type = CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.get(Short.parseShort(e.getValue()));
					break;

				case "m":
					// Only the exact string "1" marks a field mandatory; "true" or "yes" leave it
					// false.
					c.Mandatory = e.getValue().equals("1");
					break;

				case "p":
					c.Position = Integer.parseInt(e.getValue());
					break;

				case "max":
					c.Max = Integer.parseInt(e.getValue());
					break;

				case "min":
					c.Min = Integer.parseInt(e.getValue());
					break;

			}
		}

		if (parent.hasChildNodes())
		{
			switch (c.Type)
			{
				case TYPE_SPINNER:
					c.Entries = readDropbox(parent).toArray(new String[0]);
					break;

				case TYPE_SUBFORM:
					// `embedded` is true only for fields of a sub-form, so the chain form >
					// sub-form > sub-form field throws here and `execute` returns an empty table.
					if (embedded)
						throw new IllegalStateException("Third sub-form level is not allowed. ");

					Node node = parent.getFirstChild();
					while (node != null)
					{
						if (node.getNodeType() == Node.ELEMENT_NODE &&
								node.getNodeName().equals("d"))
						{
							// Only the first nested `d` element is used; a sub-form without a
							// title inherits the field's `n`, and if both are missing,
							// `requireNonNull` throws.
							c.Form = readForm(node, readAnyAttributes(node), true);
							if (c.Form.Title == null || c.Form.Title.isEmpty())
								c.Form.Title = c.Title;
							Objects.requireNonNull(c.Form.Title,"The title for the embedded form is not set.");
							return c;
						}
						node = node.getNextSibling();
					}
					break;
			}
		}
		return c;
	}


	/**
	 * Keeps only `e` element children, in document order; whitespace text and other nodes are
	 * skipped.
	 */
	private static List<CustomDialogTable.CustomDialogEntry> readFields(Node parent, boolean embedded)
	{
		List<CustomDialogTable.CustomDialogEntry> fields = new ArrayList<>();
		Node node = parent.getFirstChild();
		while (node != null)
		{
			if (node.getNodeType() == Node.ELEMENT_NODE &&
				node.getNodeName().equals("e"))
			{
				fields.add(readField(node, embedded));
			}
			node = node.getNextSibling();
		}
		return fields;
	}

	/**
	 * Embedded forms get a fixed position of -1 and no driver authentication, and they ignore
	 * their own `p` and `dm` attributes. Fields from several `es` sections are merged in document
	 * order.
	 */
	private static CustomDialogTable readForm(Node parent, Map<String, String> attr, boolean embedded)
	{
		CustomDialogTable c = new CustomDialogTable();

		if (embedded)
		{
			c.Position = -1;
			c.DriverAuthentication = false;
		}

		for (Map.Entry<String, String> e : attr.entrySet())
		{
			switch (e.getKey())
			{
				case "n":
					c.Title = e.getValue();
					break;
				case "i":
					c.Id = Integer.parseInt(e.getValue());
					break;
				case "p":
					if (!embedded)
						c.Position = Integer.parseInt(e.getValue());
					break;
				case "dm":
					if (!embedded)
						c.DriverAuthentication = e.getValue().equals("1");
					break;
			}
		}

		List<CustomDialogTable.CustomDialogEntry> fields = new ArrayList<>();

		Node node = parent.getFirstChild();
		while (node != null)
		{
			if (node.getNodeType() == Node.ELEMENT_NODE &&
				node.getNodeName().equals("es") && node.hasChildNodes())
			{
				fields.addAll(readFields(node, embedded));
			}
			node = node.getNextSibling();
		}
		// `Entries` is always a non-null array, and it is empty when there is no non-empty `es`
		// section.
		c.Entries = fields.toArray(new CustomDialogTable.CustomDialogEntry[0]);

		return c;
	}

	private static CustomDialogTable parse(String xml) throws Exception
	{
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve entity references; external entities are not wanted here
		setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		final DocumentBuilder builder = factory.newDocumentBuilder();
		final InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		final Document xmlDoc = builder.parse(is);

		// Only the top-level nodes of the document are scanned, so a `d` nested under some other
		// root element is not found and the exception below is thrown.
		Node node = xmlDoc.getFirstChild();
		while (node != null)
		{
			if (node.getNodeType() == Node.ELEMENT_NODE &&
				node.getNodeName().equals("d"))
			{
				return readForm(node,readAnyAttributes(node),false);
			}
			node = node.getNextSibling();
		}

		throw new IllegalStateException("No XML description for a form found.");
	}

	/**
	 * Parsers that do not know a feature throw `ParserConfigurationException`; this is logged at
	 * debug level, and parsing continues without that setting.
	 */
	private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value)
	{
		try
		{
			factory.setFeature(feature, value);
		}
		catch (ParserConfigurationException e)
		{
			Logger.get().d(TAG, "parse() - feature not supported: " + feature);
		}
	}
}
