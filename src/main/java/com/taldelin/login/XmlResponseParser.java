/*
 * Flattens the answer into one map from element name to the last text seen directly inside an
 * element of that name, ignoring nesting and attributes; the first start tag counts as the root.
 * Subclasses call readElements and then required to pull single values, while the base parse
 * returns the whole map.
 */
package com.taldelin.login;

import android.util.Xml;

import com.taldelin.support.keys.ApiKeys;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an XML answer of the backend into a map of element name to text. An {@code <errors>}
 * answer ({@code <errors><error><code/><message/></error></errors>}) is a refusal.
 */
public class XmlResponseParser implements ResponseParser
{
	@Override
	public Object parse(String response) throws ResponseException
	{
		return readElements(response);
	}

	protected Map<String, String> readElements(String response) throws ResponseException
	{
		Map<String, String> values = new HashMap<String, String>();
		String root = null;
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(response));
			// The innermost open element, cleared at any end tag, so text that follows a closed
			// child is not recorded: in <a><b>x</b>y</a>, the "y" is dropped.
			String name = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
				{
					name = parser.getName();
					root = root == null ? name : root;
				}
				else if (event == XmlPullParser.TEXT && name != null)
				{
					// Later text under the same name overwrites earlier text, so
					// <code>1</code><code>2</code> yields "2". Whitespace between tags also
					// arrives as text, while an empty element such as <b></b> adds no entry.
					values.put(name, parser.getText());
				}
				else if (event == XmlPullParser.END_TAG)
				{
					name = null;
				}
			}
		}
		catch (XmlPullParserException | IOException e)
		{
			throw new ResponseException(null, "Unreadable answer: " + e.getMessage());
		}
		if (root == null)
		{
			// An answer with no start tag at all, such as an empty string, fails here rather than
			// returning an empty map.
			throw new ResponseException(null, "Empty answer");
		}
		if (ApiKeys.ERRORS.equals(root))
		{
			// The code and the message are null when the error answer lacks those elements.
			throw new ResponseException(values.get(ApiKeys.CODE), values.get(ApiKeys.MESSAGE));
		}
		return values;
	}

	/** The text of an element the answer must hold. */
	protected static String required(Map<String, String> values, String name) throws ResponseException
	{
		String value = values.get(name);
		if (value == null)
		{
			throw new ResponseException(null, "The answer has no " + name);
		}
		return value;
	}
}
