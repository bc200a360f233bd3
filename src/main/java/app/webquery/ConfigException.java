/*
 * Checked exception type with no fields, constructors or methods of its own.
 */
package app.webquery;

public final class ConfigException extends Exception {
    
}
