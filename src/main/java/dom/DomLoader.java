/*
 * Parses HTML with the validator.nu SAX parser and builds a DOM from the events. They pass through
 * an anonymous filter that drops the XHTML namespace from elements, then through the optional
 * table filter, into a content handler from XmlDocuments; the document is taken from that handler
 * after parsing ends. detectCharset picks a charset separately: first the Content-Type header,
 * then a meta tag in the first 4096 bytes of the body, then UTF-8.
 */
package dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.sax.HtmlParser;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

import com.alnotix.glade.downloader.data.ResponseSupplier;

import app.dom.HttpHeader;
import app.table.TableNormalizerFilter;
import xml.dom.XmlDocuments;

/**
 * Parses HTML the way browsers do into a Saxon-backed DOM whose elements have no namespace.
 */
public final class DomLoader {

	private static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";
	/**
	 * Captures the name after charset=, for example utf-8 from text/html; charset="utf-8".
	 */
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?\\s*([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Same capture, but only inside a meta tag, so charset= in ordinary text earlier in the page
	 * is not taken.
	 */
	private static final Pattern META_CHARSET = Pattern.compile("<meta[^>]*?charset\\s*=\\s*[\"']?\\s*([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
	private static final int SNIFF_LENGTH = 4096;

	private DomLoader() {
	}

	/**
	 * Lombok rethrows the checked exceptions without declaring them, so callers of this form need
	 * no throws clause.
	 */
	@SneakyThrows({ IOException.class, SAXException.class })
	public static Document parse(String html, boolean javascriptDisabled) {
		return load(html, javascriptDisabled);
	}

	public static Document load(String html, boolean javascriptDisabled) throws SAXException, IOException {
		return parse(new InputSource(new StringReader(html)), javascriptDisabled, null);
	}

	public static Document parse(String html, boolean javascriptDisabled, TableNormalizerFilter filter) throws IOException, SAXException {
		return parse(new InputSource(new StringReader(html)), javascriptDisabled, filter);
	}

	public static Document parse(InputSource source, boolean javascriptDisabled, TableNormalizerFilter filter) throws IOException, SAXException {
		// ALTER_INFOSET makes the parser change content that XML cannot hold instead of failing on
		// it.
		HtmlParser parser = new HtmlParser(XmlViolationPolicy.ALTER_INFOSET);
		parser.setStreamabilityViolationPolicy(XmlViolationPolicy.ALLOW);
		// The scripting flag changes how noscript content is parsed, as the HTML parsing rules
		// require.
		parser.setScriptingEnabled(!javascriptDisabled);
		ContentHandler builder = XmlDocuments.createContentHandler();
		XMLFilterImpl stripper = new XMLFilterImpl() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				// Only the XHTML namespace is removed, so elements such as svg and math keep their
				// own namespace URIs.
				super.startElement(XHTML_NAMESPACE.equals(uri) ? "" : uri, localName, qName, atts);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				super.endElement(XHTML_NAMESPACE.equals(uri) ? "" : uri, localName, qName);
			}
		};
		// The chain is parser, then stripper, then filter if given, then builder, so the table
		// filter sees elements already without a namespace.
		if (filter != null) {
			filter.setContentHandler(builder);
			stripper.setContentHandler(filter);
		} else {
			stripper.setContentHandler(builder);
		}
		parser.setContentHandler(stripper);
		parser.parse(source);
		return XmlDocuments.documentFromHandler(builder);
	}

	/**
	 * The charset named by the Content-Type header, else by a meta tag near the start of the page, else UTF-8.
	 */
	public static Charset detectCharset(ResponseSupplier response, List<HttpHeader> headers) throws IOException {
		for (HttpHeader header : headers) {
			if ("Content-Type".equalsIgnoreCase(header.getName())) {
				// A header with no charset parameter, or with an unknown name, falls through to
				// the next header and then to the body.
				Charset charset = charsetOf(CHARSET.matcher(header.getValue()));
				if (charset != null) return charset;
			}
		}
		// response.get() opens the body stream, and try-with-resources closes it after sniffing.
		try (InputStream in = response.get()) {
			// Reads at most 4096 bytes, and fewer when the body is shorter.
			byte[] start = in.readNBytes(SNIFF_LENGTH);
			// ISO-8859-1 maps each byte to one char without decoding errors, so an ASCII meta tag
			// can be read whatever the real encoding is.
			Charset charset = charsetOf(META_CHARSET.matcher(new String(start, StandardCharsets.ISO_8859_1)));
			return charset != null ? charset : StandardCharsets.UTF_8;
		}
	}

	private static Charset charsetOf(Matcher matcher) {
		if (!matcher.find()) return null;
		try {
			// forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
			// IllegalArgumentExceptions, and null lets the caller fall back.
			return Charset.forName(matcher.group(1));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
