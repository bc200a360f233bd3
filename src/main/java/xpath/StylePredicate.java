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
	static Step fromElements(Collection<StylePredicate> predicates) {
		if (predicates.contains(SelfNode.getInstance())) {
			return XPath.SELF;
		}
		int pos = -1;
		String tag = "*";
		String text = null;
		String prefix = null;
		String style = null;
		List<String> classes = new ArrayList<>();
		for (StylePredicate p : predicates) {
			if (p instanceof IndexPredicate) {
				pos = ((IndexPredicate) p).index;
			} else if (p instanceof RawXPath) {
				tag = ((RawXPath) p).value;
			} else if (p instanceof TextEquals) {
				text = ((TextEquals) p).value;
			} else if (p instanceof TextStartsWith) {
				prefix = ((TextStartsWith) p).value;
			} else if (p instanceof AttributeClassContains) {
				classes.add(((AttributeClassContains) p).value);
			} else if (p instanceof StyleAttributeContains) {
				style = ((StyleAttributeContains) p).value;
			}
		}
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
		if (!classes.isEmpty()) {
			builder.withClasses(classes);
		} else if (predicates.contains(NoClassAttribute.getInstance())) {
			builder.withClasses(null);
		}
		if (style != null || predicates.contains(NoStyleAttribute.getInstance())) {
			builder.withStyle(style);
		}
		return builder.build();
	}
}
