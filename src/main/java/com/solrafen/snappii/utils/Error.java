/*
 * Turns an XML error reply into a code and message pair. GetErrorFromXML parses the text with DOM,
 * reads the text of the first code and first message elements, and wraps them in an Error read
 * through two getters, with no setters. Any parse or lookup failure is logged and replaced by one
 * fixed fallback error, so the method never returns null.
 */
package com.solrafen.snappii.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import timber.log.Timber;

@Deprecated
public class Error
{
// ------------------------------ FIELDS ------------------------------

	private String	code	= "";

	private String	error	= "";

// -------------------------- PUBLIC STATIC METHODS --------------------------

	public static Error GetErrorFromXML(String text_xml)
	{
		Error resError = null;
		try
		{
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// Makes the parser reject any DOCTYPE declaration; a parser lacking this feature
				// throws ParserConfigurationException, which is swallowed so parsing goes on
				// without the setting.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored)
			{
				// the parser does not support this feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(text_xml));
			doc = db.parse(is);
			NodeList nodes = null;

			String code = "";
			String desc = "";

			nodes = doc.getElementsByTagName("code");
			if (nodes != null)
			{
				// An absent element makes item(0) return null, so the text lookup throws and the
				// catch below supplies the fallback error instead of a partial result.
				Element element = (Element) nodes.item(0);
				code = element.getTextContent();
			}

			nodes = doc.getElementsByTagName("message");
			if (nodes != null)
			{
				Element element = (Element) nodes.item(0);
				desc = element.getTextContent();
			}

			resError = new Error(code, desc);
		} catch (Exception exc)
		{
			Timber.e(exc, "On parse error message");
			// Every failure ends here with one fixed code and message, including null input, which
			// makes the StringReader constructor throw.
			resError = new Error("666", "Unexpected error");
		}

		return resError;
	}

// --------------------------- CONSTRUCTORS ---------------------------

	public Error(String code, String error)
	{
		this.code = code;
		this.error = error;
	}

// -------------------------- OTHER METHODS --------------------------

	public String getCode()
	{
		return code;
	}

	public String getError()
	{
		return error;
	}
}
