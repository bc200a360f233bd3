/*
 * An unchecked exception type that adds no fields or constructors to RuntimeException.
 */
package scraper.dynamic;

public final class DynamicStageException extends RuntimeException
{
}
