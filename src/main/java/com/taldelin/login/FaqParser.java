/*
 * Walks the XML answer one start tag at a time, keeping the current section's display name and the
 * current question entry, and fills a list of Faq entries in document order. Any start tag outside
 * the expected set ends parsing with a ResponseException, and so do XML and read errors.
 */
package com.taldelin.login;

import android.util.Xml;

import com.taldelin.support.keys.ApiKeys;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the FAQ, {@code <faqs><section display-name="…"><faq><question/><answer/></faq>…</section>…</faqs>};
 * the result is the list of questions in order.
 */
public class FaqParser implements ResponseParser
{
	public static class Faq
	{
		public String section;
		public String question;
		public String answer;
	}

	@Override
	public Object parse(String response) throws ResponseException
	{
		List<Faq> faqs = new ArrayList<Faq>();
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(response));
			// Carried across faq elements: each new Faq takes the last section name seen, or null
			// before any section.
			String section = null;
			Faq faq = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event != XmlPullParser.START_TAG)
				{
					continue;
				}
				String name = parser.getName();
				if (ApiKeys.SECTION.equals(name))
				{
					// A section without this attribute sets the name to null.
					section = parser.getAttributeValue(null, ApiKeys.DISPLAY_NAME_ATTRIBUTE);
				}
				else if (ApiKeys.FAQ.equals(name))
				{
					faq = new Faq();
					faq.section = section;
					// Added as soon as it is created, so a faq with no question or answer still
					// appears, with null fields.
					faqs.add(faq);
				}
				else if (ApiKeys.QUESTION.equals(name) && faq != null)
				{
					// nextText reads the element's text and moves to its end tag, so the loop's
					// next() continues after it.
					faq.question = parser.nextText();
				}
				else if (ApiKeys.ANSWER.equals(name) && faq != null)
				{
					faq.answer = parser.nextText();
				}
				else if (!ApiKeys.FAQS.equals(name))
				{
					// For example, a <title> anywhere, or a <question> before any <faq>, throws
					// here.
					throw new ResponseException(null, "Not an FAQ: " + name);
				}
			}
		}
		catch (XmlPullParserException | IOException e)
		{
			throw new ResponseException(null, "Unreadable answer: " + e.getMessage());
		}
		return faqs;
	}
}
