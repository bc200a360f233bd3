/*
 * Immutable header name and value pair with generated accessors and equality.
 */
package app.dom;

import lombok.Value;

@Value
public class HttpHeader {
	String name;
	String value;
}
