/*
 * Predicates describing a node by tag, position, text, classes or style are merged by toStep into
 * one XPath step, and ofType wraps a position. toStep scans the whole collection first and keeps
 * one value per kind, then builds a text step when a TextNode predicate is present and an element
 * step otherwise.
 */
package xpath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import step.Step;

public interface StylePredicate {

	static StylePredicate ofType(int index) {
		return new IndexPredicate(index);
	}

	// The step that selects a node having all the given predicates.
	static Step toStep(Collection<StylePredicate> predicates) {
		// SelfNode outranks every other predicate, so the remaining predicates are ignored.
		if (predicates.contains(SelfNode.getInstance())) {
			return XPath.SELF;
		}
		// -1 marks no position, and "*" is the tag unless a RawXPath supplies one; null text,
		// prefix and style mean no such predicate.
		int pos = -1;
		String tag = "*";
		String text = null;
		String prefix = null;
		String style = null;
		List<String> classes = new ArrayList<>();
		// For single-valued kinds a later predicate overwrites an earlier one, while every class
		// value is kept in order.
		for (StylePredicate predicate : predicates) {
			if (predicate instanceof IndexPredicate) {
				pos = ((IndexPredicate) predicate).index;
			} else if (predicate instanceof RawXPath) {
				tag = ((RawXPath) predicate).value;
			} else if (predicate instanceof TextEquals) {
				text = ((TextEquals) predicate).value;
			} else if (predicate instanceof TextStartsWith) {
				prefix = ((TextStartsWith) predicate).value;
			} else if (predicate instanceof AttributeClassContains) {
				classes.add(((AttributeClassContains) predicate).value);
			} else if (predicate instanceof StyleAttributeContains) {
				style = ((StyleAttributeContains) predicate).value;
			}
		}
		// A text step takes only the position, the exact text (as normalizedText) and the prefix
		// (as text); tag, classes and style are dropped.
		if (predicates.contains(TextNode.getInstance())) {
			XPath.TextStep.TextStepBuilder builder = XPath.textBuilder();
			if (pos >= 0) {
				builder.withPos(pos);
			}
			builder.normalizedText = text;
			builder.text = prefix;
			return builder.build();
		}
		XPath.ElementStep.ElementStepBuilder builder = XPath.elementBuilder(tag);
		builder.pos = pos;
		// Class values take precedence; withClasses(null) is called only when no class predicate
		// exists but NoClassAttribute is present.
		if (!classes.isEmpty()) {
			builder.withClasses(classes);
		} else if (predicates.contains(NoClassAttribute.getInstance())) {
			builder.withClasses(null);
		}
		// A style value wins, and withStyle(null) is reached only when NoStyleAttribute alone asks
		// for the style.
		if (style != null || predicates.contains(NoStyleAttribute.getInstance())) {
			builder.withStyle(style);
		}
		return builder.build();
	}
}
