/*
 * Turns strings into DOM Documents and connects DOM to Saxon. parseXml wraps the text in a Reader
 * that drops characters outside the XML character ranges, then parses it with the DocumentBuilder
 * from XmlFactories. createContentHandler returns a Saxon handler that builds a tree from SAX
 * events, such as those from DomToSaxWriter. documentFromHandler wraps that tree as a DOM
 * Document, so it belongs after those events are delivered. Checked failures are rethrown wrapped
 * in RuntimeException.
 */
package xml.dom;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentOverNodeInfo;
import net.sf.saxon.s9api.BuildingContentHandler;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

import xml.XmlFactories;

final public class XmlDocuments
{

	/**
	 * Parses the string as XML, dropping characters that XML does not allow.
	 */
	public final Document parseXml(String repairedHtml)
	{
		StringReader sourceReader = new StringReader(repairedHtml);
		Reader filteringReader = new Reader()
		{
			@Override
			public final int read(char[] cbuf, int off, int len) throws IOException
			{
				// At end of input count is -1, the loop does not run, and -1 is returned
				// unchanged.
				int count = sourceReader.read(cbuf, off, len);
				int runningCount = 0;
				int countLessInvalidChars = count;
				int end = off + count;
				for (int i = off; i < end; i++)
				{
					// Keep only characters allowed in XML, shifting them over dropped ones.
					char c = cbuf[i];
					// Example: for the chunk 'a', U+0001, 'b', the control character is dropped,
					// 'b' moves down to off+1, and 2 is returned.
					if (c == 0x9 || c == 0xA || c == 0xD
					 || ((c >= 0x20)      && (c <= 0xD7FF))
					 || ((c >= 0xE000)    && (c <= 0xFFFD))
					 || Character.isSurrogate(c))
					{
						if (runningCount > 0)
							cbuf[i - runningCount] = c;
						continue;
					}

					countLessInvalidChars--;
					runningCount++;
				}
				// a chunk of dropped characters only is no end of input: read on
				return countLessInvalidChars == 0 && count > 0 ? read(cbuf, off, len) : countLessInvalidChars;
			}

			@Override public final void close() throws IOException {
				sourceReader.close();
			}
		};

		return parseInputSource(new InputSource(filteringReader), null);
	}

	private static Document parseInputSource(InputSource inputSource, String debugId)
	{
		try
		{
			// With no system id, the parser has no base URI to resolve relative references
			// against.
			inputSource.setSystemId(null);

			DocumentBuilder documentBuilder = XmlFactories.documentBuilder();
			return documentBuilder.parse(inputSource);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static ContentHandler createContentHandler()
	{
		try
		{
			Configuration saxonConfiguration = XmlFactories.configuration();
			Processor saxonProcessor = new Processor(saxonConfiguration);
			net.sf.saxon.s9api.DocumentBuilder saxonDocumentBuilder = saxonProcessor.newDocumentBuilder();
			return saxonDocumentBuilder.newBuildingContentHandler();
		}
		catch(SaxonApiException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static Document documentFromHandler(
		ContentHandler saxonContentHandler)
	{
		try
		{
			// The argument must be the handler from createContentHandler, or the cast throws
			// ClassCastException.
			return (Document)DocumentOverNodeInfo.wrap
				(((BuildingContentHandler)saxonContentHandler).getDocumentNode().getUnderlyingNode());
		}
		catch(SaxonApiException ex)
		{
			throw new RuntimeException(ex);
		}
	}

}
