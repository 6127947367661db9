/*
 * Builds a MenuItem tree by walking pull-parser events. The open list works as a stack of unclosed
 * navElement items. Each start tag makes an item and attaches it to the innermost open item, or to
 * the top-level list if none is open, then pushes it. Each end tag pops it. Other tags are
 * skipped, but navElements inside them still attach to the nearest open navElement. The resource
 * parser is closed even when parsing throws.
 */
package com.taldelin.support.content;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the dynamic menu xml resource: nested navElement elements whose attributes are the
 * MenuItem fields.
 */
public class MenuParser
{
	public static ArrayList<MenuItem> parse(Context context, int xmlRes) throws XmlPullParserException, IOException
	{
		ArrayList<MenuItem> top = new ArrayList<MenuItem>();
		ArrayList<MenuItem> open = new ArrayList<MenuItem>();
		XmlResourceParser parser = context.getResources().getXml(xmlRes);
		try
		{
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG && parser.getName().equals("navElement"))
				{
					MenuItem item = new MenuItem();
					item.id = parser.getAttributeValue(null, "id");
					item.name = parser.getAttributeValue(null, "name");
					item.type = parser.getAttributeValue(null, "type");
					// A missing value, or anything other than "true" in any case, gives false.
					item.visible = Boolean.parseBoolean(parser.getAttributeValue(null, "visible"));
					item.displayMode = parser.getAttributeValue(null, "displayMode");
					item.position = parser.getAttributeValue(null, "position");
					if (open.isEmpty())
					{
						top.add(item);
					}
					else
					{
						MenuItem parent = open.get(open.size() - 1);
						// Leaves keep children as null, not an empty list, so callers must check
						// for null.
						if (parent.children == null)
						{
							parent.children = new ArrayList<MenuItem>();
						}
						parent.children.add(item);
					}
					open.add(item);
				}
				else if (event == XmlPullParser.END_TAG && parser.getName().equals("navElement"))
				{
					// The matching end tag closes the innermost item, so later siblings attach to
					// its parent.
					open.remove(open.size() - 1);
				}
			}
		}
		finally
		{
			parser.close();
		}
		return top;
	}
}
