/*
 * Walks a DOM tree depth first and replays it as SAX events on the given ContentHandler, adding
 * CDATA and comment events when that handler is also a LexicalHandler. For each element, namespace
 * bindings are announced before startElement in this order: xmlns declarations, then prefixes of
 * namespaced attributes, then the element's own prefix. prefixStacks lasts for the whole walk and
 * holds the URI each prefix is currently bound to, so a binding already in force is not announced
 * again. Every prefix pushed for an element is popped after its endElement, which keeps the stacks
 * balanced. A SAXException from the handler leaves writeNode unchecked through Lombok.sneakyThrow.
 */
package xml.dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import lombok.Lombok;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

final public class DomToSaxWriter
{
	private final Map<String,Stack<String>> prefixStacks = new HashMap<String,Stack<String>>();
	private final ContentHandler contentHandler;
	/**
	 * Stays null unless the handler passed in is also a LexicalHandler, and CDATA markers and
	 * comments depend on it.
	 */
	private LexicalHandler lexicalHandler;

	public DomToSaxWriter(ContentHandler targetHandler)
	{
		contentHandler = targetHandler;
		if (targetHandler instanceof LexicalHandler)
			lexicalHandler = (LexicalHandler)targetHandler;
	}

	/**
	 * Returns true only when it called startPrefixMapping and pushed uri, and that obliges the
	 * caller to pop once later. Example: if "a" is already bound to "urn:x" on top, another
	 * "urn:x" returns false, while "urn:y" pushes and returns true.
	 */
	private boolean pushPrefixMapping(String prefix, String uri) throws SAXException
	{
		boolean needsEndPrefixMapping;

		Stack<String> prefixStack = prefixStacks.get(prefix);
		if (prefixStack == null)
		{
			contentHandler.startPrefixMapping(prefix, uri);
			prefixStack = new Stack<String>();
			prefixStacks.put(prefix, prefixStack);
			prefixStack.push(uri);
			needsEndPrefixMapping = true;
		}
		else
		{
			// An empty stack means the prefix was bound and later fully unbound, so it is handled
			// like a new prefix.
			if (prefixStack.isEmpty())
			{
				contentHandler.startPrefixMapping(prefix, uri);
				prefixStack.push(uri);
				needsEndPrefixMapping = true;
			}
			else
			{
				String existingUri = prefixStack.peek();
				if (! existingUri.equals(uri))
				{
					contentHandler.startPrefixMapping(prefix, uri);
					prefixStack.push(uri);
					needsEndPrefixMapping = true;
				}
				else
					needsEndPrefixMapping = false;
			}

		}

		return needsEndPrefixMapping;
	}

	private static String localNameOf(Node namedNode)
	{
		// Nodes built without namespace support have no local name, so the part after the last
		// colon is used: "svg:rect" gives "rect", while ":x" and "rect" stay whole.
		String localName = namedNode.getLocalName();
		if (localName == null)
		{
			String qname = namedNode.getNodeName();
			int indexOfColon = qname.lastIndexOf(':');
			if (indexOfColon > 0)
				localName = qname.substring(indexOfColon + 1);
			else
				localName = qname;
		}
		return localName;
	}

	public final void writeNode(Node domNode)
	{
		if (domNode == null)
			return;

		try
		{
			switch (domNode.getNodeType())
			{
			case Node.ELEMENT_NODE: {
				List<String> prefixesMappedInScope = new ArrayList<String>();

				AttributesImpl attributes = new AttributesImpl();
				NamedNodeMap domAttributes = domNode.getAttributes();
				int numAttributes = domAttributes.getLength();

				for (int i = 0; i < numAttributes; i++)
				{
					Node domAttribute = domAttributes.item(i);
					if (domAttribute != null)
					{
						String name = domAttribute.getNodeName();
						// "xmlns:foo" binds prefix "foo" and a bare "xmlns" binds the default
						// prefix "". These declarations become mappings and are never passed on as
						// attributes.
						if (name.startsWith("xmlns"))
						{
							String uri = domAttribute.getNodeValue();
							int indexOfColon = name.lastIndexOf(':');
							String prefix;
							if (indexOfColon > 0)
								prefix = name.substring(indexOfColon + 1);
							else
								prefix = "";

							if (pushPrefixMapping(prefix, uri))
								prefixesMappedInScope.add(prefix);
						}
					}
				}

				for (int i = 0; i < numAttributes; i++)
				{
					Node domAttribute = domAttributes.item(i);
					if (domAttribute != null)
					{
						String qName = domAttribute.getNodeName();
						if (! qName.startsWith("xmlns"))
						{
							String namespaceUri = domAttribute.getNamespaceURI();

							// An attribute without a namespace is passed with an empty namespace
							// URI and starts no mapping.
							if (namespaceUri != null)
							{
								int indexOfColon = qName.lastIndexOf(':');
								String prefix;
								if (indexOfColon > 0)
									prefix = qName.substring(0, indexOfColon);
								else
									prefix = "";

								if (pushPrefixMapping(prefix, namespaceUri))
									prefixesMappedInScope.add(prefix);
							}

							// Attributes whose qname ends in a colon, as in "html:", are skipped.
							if (! qName.endsWith(":"))
								attributes.addAttribute(
									namespaceUri == null ? "" : namespaceUri,
									localNameOf(domAttribute), qName, "CDATA", domAttribute.getNodeValue());
						}
					}
				}

				String qName = domNode.getNodeName();
				String namespaceUri = domNode.getNamespaceURI();
				String localName = localNameOf(domNode);

				if (namespaceUri == null)
				{
					namespaceUri = "";
				}
				else
				{
					int indexOfColon = qName.lastIndexOf(':');
					String prefix;
					if (indexOfColon > 0)
						prefix = qName.substring(0, indexOfColon);
					else
						prefix = "";

					if (pushPrefixMapping(prefix, namespaceUri))
						prefixesMappedInScope.add(prefix);
				}

				// Pass a placeholder element name instead of an empty local name.
				if (localName.length() == 0)
				{
					localName = "unknown";
					qName = "unknown";
				}

				contentHandler.startElement(namespaceUri, localName, qName, attributes);

				// Children are written recursively between startElement and endElement, so their
				// prefix pushes are popped before this element's are.
				for (Node child = domNode.getFirstChild(); child != null; child = child.getNextSibling())
					writeNode(child);

				contentHandler.endElement(namespaceUri, localName, qName);

				// End the prefix mappings started for this element, after endElement.
				for (int i = 0, n = prefixesMappedInScope.size(); i < n; i++)
				{
					String prefix = prefixesMappedInScope.get(i);
					Stack<String> prefixStack = prefixStacks.get(prefix);
					// Each recorded prefix is popped once to match its one push, and a prefix
					// recorded twice was pushed twice.
					if (prefixStack != null)
					{
						contentHandler.endPrefixMapping(prefix);
						prefixStack.pop();
					}
				}
			}	break;

			case Node.TEXT_NODE: {
				String data = domNode.getNodeValue();
				contentHandler.characters(data.toCharArray(), 0, data.length());
			}	break;

			case Node.CDATA_SECTION_NODE: {
				String data = domNode.getNodeValue();
				if (lexicalHandler != null)
				{
					lexicalHandler.startCDATA();
					contentHandler.characters(data.toCharArray(), 0, data.length());
					lexicalHandler.endCDATA();
				}
				else
					contentHandler.characters(data.toCharArray(), 0, data.length());
			}	break;

			case Node.COMMENT_NODE: {
				if (lexicalHandler != null)
				{
					String commentText = domNode.getNodeValue();
					lexicalHandler.comment(commentText.toCharArray(), 0, commentText.length());
				}
				// else just ignore it ...
			}	break;

			case Node.PROCESSING_INSTRUCTION_NODE: {
				String target = domNode.getNodeName();
				String data = domNode.getNodeValue();

				contentHandler.processingInstruction(target, data);
			}	break;

			case Node.DOCUMENT_NODE: {
				contentHandler.startDocument();
				for (Node child = domNode.getFirstChild(); child != null; child = child.getNextSibling())
					writeNode(child);
				// Only a DOCUMENT_NODE is bracketed by document events, so writing an element
				// directly emits no startDocument or endDocument.
				contentHandler.endDocument();
			}	break;

			// These node types produce no events, and their children are not visited.
			case Node.DOCUMENT_TYPE_NODE:
			case Node.ATTRIBUTE_NODE:
			case Node.ENTITY_NODE:
			case Node.ENTITY_REFERENCE_NODE:
			case Node.NOTATION_NODE:
			case Node.DOCUMENT_FRAGMENT_NODE: {
				// ignore
			}	break;
			}
		}
		catch (SAXException ex)
		{
			throw Lombok.sneakyThrow(ex);
		}
	}
}
