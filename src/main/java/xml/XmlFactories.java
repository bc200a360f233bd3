package xml;

import javax.xml.parsers.DocumentBuilder;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentBuilderImpl;

/**
 * The one Saxon configuration that the program's documents are built with and its XPaths are evaluated in.
 */
public final class XmlFactories {

	private static final Configuration CONFIGURATION = new Configuration();

	private XmlFactories() {
	}

	public static Configuration configuration() {
		return CONFIGURATION;
	}

	public static DocumentBuilder documentBuilder() {
		DocumentBuilderImpl builder = new DocumentBuilderImpl();
		builder.setConfiguration(CONFIGURATION);
		return builder;
	}
}
