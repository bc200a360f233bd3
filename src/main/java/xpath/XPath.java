/*
 * Models an XPath location path as an immutable list of steps and renders it as XPath text by
 * joining each step's format output with slashes. Element and text steps are built through
 * builders and can carry position, normalized-text, class, style and id predicates. normalize()
 * drops a step's position, so mergeSiblings and differsByOneAt can spot sibling paths that differ
 * only by an index. Alternatives nest whole paths as a parenthesized union, and containsElement,
 * hasOptional and collectOptional recurse into them. The static verbose flag is read by every
 * toString and decides how several class predicates are rendered.
 */
package xpath;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import step.Step;

public final class XPath {

	/**
	 * Names made only of word characters and hyphens are written as-is; any other name is matched
	 * through name().
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile("[\\w-]+");

	/**
	 * Public and mutable, so changing it changes the text every later toString returns;
	 * format(boolean) takes the flag explicitly instead.
	 */
	public static boolean verbose = true;

	/**
	 * Every literal is emitted inside single quotes, so quotes become the entity, e.g. it's
	 * becomes it&apos;s; other characters pass through unchanged.
	 */
	static String escapeQuotes(String s) {
		return s.replace("'", "&apos;");
	}

	// A step that may carry a position and a normalized-text predicate.
	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	@Getter
	@EqualsAndHashCode(exclude = "alternatives")
	public abstract static class PositionedStep implements Step {
		/**
		 * A 1-based index, written as [n] only when greater than zero; builders default to -1,
		 * meaning no position.
		 */
		private final int pos;
		private final String normalizedText;

		/**
		 * Excluded from equals and hashCode, so its contents never affect step equality.
		 */
		private final List<Step> alternatives = new ArrayList<>();

		/**
		 * hasOptional and collectOptional treat element and text steps without a positive position
		 * as optional.
		 */
		final boolean isPositional() {
			return pos > 0;
		}

		/**
		 * Returns a copy without the position that keeps the other predicates, so two siblings
		 * that differ only by index normalize to equal steps.
		 */
		abstract public PositionedStep normalize();

		@Override
		public String toString() {
			return "XPath.Node(pos=" + getPos() + ", normalizedText=" + getNormalizedText() + ", alternatives="
					+ getAlternatives() + ")";
		}
	}

	public static final Step EMPTY = new EmptyStep();

	public static final Step SELF = new SelfStep();

	public static final Step PARENT = new ParentStep();

	/**
	 * Renders the same as EMPTY but is a different class, so the two are never equal under the
	 * generated equals.
	 */
	public static final Step NOTHING = new EmptyPath();
	
	public static final Step TEXT = new TextStep.TextStepBuilder().build();

	/**
	 * Must stay below SELF: static fields initialize in textual order, and with SELF still null
	 * ImmutableList.copyOf would throw.
	 */
	public static final XPath SELF_PATH = XPath.of(SELF);

	@EqualsAndHashCode(callSuper = true)
	public static class ElementStep extends PositionedStep {

		@NonNull
		@Getter
		private final String name;

		@Getter
		private final Optional<List<String>> classes;

		@Getter
		private final Optional<String> style;

		@Getter
		private final Optional<String> id;

		protected ElementStep(ElementStepBuilder builder) {
			super(builder.pos, builder.text);
			this.name = builder.tag;
			this.classes = builder.classes;
			this.style = builder.style;
			this.id = builder.id;
		}

		@Override
		public String format(boolean verbose) {
			StringBuilder s = new StringBuilder();
			// A name ending in * is written raw as a wildcard; e.g. div and my-el pass the
			// pattern, while a:b becomes *[name()='a:b'].
			if (name.endsWith("*") || NAME_PATTERN.matcher(name).matches()) {
				s.append(name);
			} else {
				s.append("*[name()='").append(escapeQuotes(name)).append("']");
			}
			// Position comes before the attribute predicates, so it counts among all same-named
			// siblings and the later predicates filter that one node; reordering would change
			// which node matches.
			if (getPos() > 0) {
				s.append('[').append(getPos()).append(']');
			}
			appendClasses(s, verbose);
			// A null style adds nothing, while an absent one requires the element to have no style
			// attribute.
			if (style != null) {
				if (style.isPresent()) {
					s.append("[normalize-space(@style)='")
					 .append(escapeQuotes(style.get()))
					 .append("']");
				} else {
					s.append("[not(@style)]");
				}
			}
			if (id != null) {
				if (id.isPresent()) {
					s.append("[normalize-space(@id)='")
					 .append(escapeQuotes(id.get()))
					 .append("']");
				} else {
					s.append("[not(@id)]");
				}
			}
			if (getNormalizedText() != null) {
				s.append("[normalize-space(.)='").append(escapeQuotes(getNormalizedText())).append("']");
			}
			return s.toString();
		}

		private void appendClasses(StringBuilder s, boolean verbose) {
			if (classes == null) {
				return;
			}
			if (classes.isPresent()) {
				if (classes.get().contains("")) {
					// An empty class name matches an element whose class attribute is blank.
					s.append("[@class][normalize-space(@class)='']");
				} else if (verbose && classes.get().size() > 1) {
					// XPath 2.0 for-expression that pads the class list once and tests each class
					// against it; e.g. classes a and b give contains($s, ' a ') and contains($s, '
					// b ').
					s.append("[for $s in concat(' ',normalize-space(@class),' ') return ");
					List<String> list = Lists.transform(classes.get(),
							(String cls) -> "contains($s, ' " + escapeQuotes(cls) + " ')");
					Joiner.on(" and ").appendTo(s, list);
					s.append(']');
				} else {
					// One XPath 1.0 predicate per class; padding both sides with spaces stops
					// class a from matching an element whose class is ab.
					for (String c : classes.get()) {
						s.append("[contains(concat(' ',normalize-space(@class),' '),' ")
						 .append(escapeQuotes(c))
						 .append(" ')]");
					}
				}
			} else {
				s.append("[not(@class)]");
			}
		}

		@Override
		public String toString() {
			return format(verbose);
		}

		public static ElementStepBuilder builder(String tag) {
			return new ElementStepBuilder(tag);
		}

		public static final class ElementStepBuilder {
			final String tag;
			/**
			 * Builder fields are public or package-private and are also set directly, as normalize
			 * does with id and text.
			 */
			public int pos = -1;
			public Optional<List<String>> classes;
			public Optional<String> style;
			Optional<String> id;
			String text;

			private ElementStepBuilder(String tag) {
				// Rejects null, empty and dot-leading tags with IllegalArgumentException before
				// any step exists.
				Preconditions.checkArgument(tag != null && !tag.isEmpty() && tag.charAt(0) != '.',
						"tag cannot be null, empty, or start with a dot: " + tag);
				this.tag = tag;
			}

			public ElementStepBuilder withClasses(List<String> classes) {
				// Passing null gives absent, which renders [not(@class)]; never calling this
				// leaves classes null, which renders no class predicate.
				this.classes = Optional.fromNullable(classes);
				return this;
			}

			public ElementStepBuilder withStyle(String property) {
				// Whitespace is collapsed before storing, e.g. "  color:  red " becomes "color:
				// red"; a null property gives absent, rendering [not(@style)].
				this.style = Optional.fromNullable(collapseWhitespace(property));
				return this;
			}

			public ElementStep build() {
				return new ElementStep(this);
			}
		}

		@Override
		public PositionedStep normalize() {
			// A fresh builder keeps pos at -1, which is how the position is dropped.
			ElementStepBuilder builder = ElementStep.builder(name);
			if (style != null) {
				// Null fields stay null, so the tri-state meaning of style, classes and id
				// survives normalization; collapsing again leaves already-collapsed values
				// unchanged.
				builder.withStyle(style.orNull());
			}
			if (classes != null) {
				builder.withClasses(classes.orNull());
			}
			if (id != null) {
				builder.id = Optional.fromNullable(collapseWhitespace(id.orNull()));
			}
			builder.text = getNormalizedText();
			return builder.build();
		}
	}

	@EqualsAndHashCode(callSuper = true)
	public static final class TextStep extends PositionedStep {
		@Getter
		private final String text;

		private TextStep(TextStepBuilder builder) {
			super(builder.pos, builder.normalizedText);
			this.text = builder.text;
		}

		@Override
		public String format(boolean verbose) {
			// normalizedText demands exact equality with the node's normalized text, while text
			// only demands that it starts with that value.
			StringBuilder s = new StringBuilder("text()");
			if (getPos() > 0) {
				s.append('[').append(getPos()).append(']');
			}
			if (getNormalizedText() != null) {
				s.append("[normalize-space(.)='").append(escapeQuotes(getNormalizedText())).append("']");
			}
			if (text != null) {
				s.append("[starts-with(normalize-space(.),'").append(escapeQuotes(text)).append("')]");
			}
			return s.toString();
		}

		@Override
		public String toString() {
			return format(verbose);
		}

		@Override
		public PositionedStep normalize() {
			// The new builder keeps pos at -1, so only the two text constraints carry over.
			TextStepBuilder builder = new TextStepBuilder();
			builder.normalizedText = this.getNormalizedText();
			builder.text = this.text;
			return builder.build();
		}
		
		public static final class TextStepBuilder {
			int pos = -1;
			public String normalizedText;
			public String text;
			
			public TextStepBuilder withPos(int pos) {
				// Zero is allowed but renders no [n] and counts as non-positional.
				Preconditions.checkArgument(pos >= 0, "pos cannot be negative");
				this.pos = pos;
				return this;
			}

			public TextStep build() {
				return new TextStep(this);
			}
		}

	}

	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	@EqualsAndHashCode
	public static final class Alternatives implements Step {
		public final List<XPath> paths;

		@Override
		public String format(boolean verbose) {
			// Each path is formatted with the same flag and joined by |, e.g. paths a/b and c give
			// (a/b|c).
			return new StringBuilder().append("(").append(Joiner.on('|').join(Lists.transform(paths, path -> path.format(verbose)))).append(")").toString();
		}

		@Override
		public String toString() {
			return format(verbose);
		}
	}

	@NoArgsConstructor(access = AccessLevel.PRIVATE)
	@EqualsAndHashCode
	public static final class EmptyStep implements Step {
		@Override
		public String format(boolean verbose) {
			return "";
		}

		@Override
		public String toString() {
			return format(verbose);
		}
	}

	@NoArgsConstructor(access = AccessLevel.PRIVATE)
	@EqualsAndHashCode
	public static final class EmptyPath implements Step {
		@Override
		public String format(boolean verbose) {
			return "";
		}

		@Override
		public String toString() {
			return format(verbose);
		}
	}

	@NoArgsConstructor(access = AccessLevel.PRIVATE)
	@EqualsAndHashCode
	public static final class SelfStep implements Step {
		@Override
		public String format(boolean verbose) {
			return ".";
		}

		@Override
		public String toString() {
			return format(verbose);
		}
	}

	@NoArgsConstructor(access = AccessLevel.PRIVATE)
	@EqualsAndHashCode
	public static final class ParentStep implements Step {
		@Override
		public String format(boolean verbose) {
			return "..";
		}

		@Override
		public String toString() {
			return format(verbose);
		}
	}

	@Getter
	public final ImmutableList<Step> steps;

	private XPath(final @NonNull ImmutableList<Step> steps) {
		this.steps = steps;
	}

	@Override
	public String toString() {
		return format(verbose);
	}

	/**
	 * An empty path formats as "", and a leading EMPTY step yields an absolute path, e.g. EMPTY
	 * then html gives /html.
	 */
	public String format(final boolean verbose) {
		return Joiner.on('/').join(Lists.transform(steps, new Function<Step, String>() {
			@Override
			public String apply(Step section) {
				return section.format(verbose);
			}
		}));
	}

	/**
	 * Compares names exactly, so a * step matches only the name *, and it searches nested
	 * alternatives depth-first.
	 */
	public boolean containsElement(String name) {
		for (Step step : steps) {
			if (step instanceof XPath.ElementStep && ((XPath.ElementStep) step).getName().equals(name)) {
				return true;
			}
			if (step instanceof XPath.Alternatives) {
				Alternatives alt = (Alternatives) step;
				for (XPath xPath : alt.paths) {
					if (xPath.containsElement(name)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean hasAlternatives() {
		for (Step step : steps) {
			if (step instanceof XPath.Alternatives) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when every element and text step has a positive position and there are no
	 * alternatives; SELF, PARENT and the empty steps do not count against it.
	 */
	public boolean isPlain() {
		return !hasOptional() && !hasAlternatives();
	}

	public boolean hasOptional() {
		for (Step step : steps) {
			if (step instanceof XPath.ElementStep && !((XPath.ElementStep) step).isPositional()) {
				return true;
			}
			if (step instanceof XPath.TextStep && !((XPath.TextStep) step).isPositional()) {
				return true;
			}
			if (step instanceof XPath.Alternatives) {
				Alternatives alt = (Alternatives) step;
				for (XPath xPath : alt.paths) {
					if (xPath.hasOptional()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Appends to the caller's list in path order, descending into alternatives, and never clears
	 * it, so repeated calls add duplicates.
	 */
	public void collectOptional(List<Step> list) {
		for (Step step : steps) {
			if (step instanceof XPath.ElementStep && !((XPath.ElementStep) step).isPositional()) {
				list.add(step);
			}
			if (step instanceof XPath.TextStep && !((XPath.TextStep) step).isPositional()) {
				list.add(step);
			}
			if (step instanceof XPath.Alternatives) {
				Alternatives alt = (Alternatives) step;
				for (XPath xPath : alt.paths) {
					xPath.collectOptional(list);
				}
			}
		}
	}

	/**
	 * Returns null for an empty path, so endsWith(null) is true for an empty path.
	 */
	public Step last() {
		return steps.isEmpty() ? null : steps.get(steps.size() - 1);
	}

	public Step first() {
		return steps.isEmpty() ? null : steps.get(0);
	}

	/**
	 * Bounds follow List.subList: from inclusive, to exclusive, out-of-range values throw
	 * IndexOutOfBoundsException.
	 */
	public XPath slice(int from, int to) {
		return new XPath(ImmutableList.copyOf(steps.subList(from, to)));
	}

	public boolean endsWith(Step step) {
		return Objects.equals(last(), step);
	}

	/**
	 * ImmutableList.Builder throws NullPointerException if any added step is null.
	 */
	public XPath append(Step... additional) {
		ImmutableList.Builder<Step> builder = ImmutableList.builder();
		builder.addAll(steps);
		builder.add(additional);
		return fromSteps(builder.build());
	}

	/**
	 * Stops at the first unequal step; equality includes position, so div[1] and div[2] end the
	 * prefix.
	 */
	public XPath commonPrefix(XPath other) {
		int minSize = Integer.min(this.steps.size(), other.steps.size());
		List<Step> list = new ArrayList<>(minSize);
		for (int i = 0; i < minSize; i++) {
			Step step = this.steps.get(i);
			Step otherStep = other.steps.get(i);
			if (Objects.equals(step, otherStep)) {
				list.add(step);
			} else {
				break;
			}
		}
		return fromSteps(list);
	}

	public boolean endsWithElement(String requiredTagName) {
		Step last = last();
		return (last instanceof ElementStep && ((ElementStep) last).getName().equals(requiredTagName));
	}

	public Step step(int i) {
		return steps.get(i);
	}

	public boolean isNamedAt(int i, String tagName) {
		Step step = step(i);
		return step instanceof ElementStep && ((ElementStep) step).getName().equals(tagName);
	}
	
	/**
	 * Keeps the steps before offset, inserts the replacements, then the steps after offset; e.g.
	 * on a/b/c, replace(1, 1, x, y) gives a/x/y/c.
	 */
	public XPath replace(int offset, int sz, Step... replacements) {
		List<Step> list = new ArrayList<>(steps.size() - 1 + replacements.length);
		for (int i = 0; i < offset; i++) {
			list.add(step(i));
		}
		for (Step replacement : replacements) {
			list.add(replacement);
		}
		for (int i = offset + 1; i < steps.size(); i++) {
			list.add(step(i));
		}
		return fromSteps(list);
	}

	/**
	 * True when both paths are the same length and differ at exactly one index, where this step
	 * equals the other's normalized step; e.g. div/p against div/p[2] is true, but the reverse is
	 * false.
	 */
	public boolean differsByOneAt(XPath other, int start) {
		if (other.steps.size() != steps.size()) {
			return false;
		}
		int diffCount = 0;
		for (int i = 0; i < steps.size(); i++) {
			Step step = steps.get(i);
			Step otherStep = other.steps.get(i);
			if (! Objects.equals(step, otherStep)) {
				diffCount++;
				if (diffCount > 1) {
					return false;
				}
				if (!(step instanceof PositionedStep) || !(otherStep instanceof PositionedStep)) {
					return false;
				}
				if (!Objects.equals(step, 
						((PositionedStep) otherStep).normalize())) {
					return false;
				}
			}
		}
		return diffCount > 0;
	}

	public static ElementStep element(String tagName) {
		return ElementStep.builder(tagName).build();
	}

	public static ElementStep.ElementStepBuilder elementBuilder(String tagName) {
		return ElementStep.builder(tagName);
	}
	
	public static TextStep textAt(int pos) {
		return new TextStep.TextStepBuilder().withPos(pos).build();
	}
	
	public static TextStep.TextStepBuilder textBuilder() {
		return new TextStep.TextStepBuilder();
	}

	public static Alternatives alternatives(List<XPath> list) {
		return new Alternatives(ImmutableList.copyOf(list));
	}

	private static final Pattern WHITESPACE = Pattern.compile("\\s+");

	/**
	 * \s also matches form feed and vertical tab, which collapseLineWhitespace leaves untouched.
	 */
	public static String collapseWhitespace(String s) {
		return s == null ? null : WHITESPACE.matcher(s).replaceAll(" ").trim();
	}

	private static final Pattern LINE_WHITESPACE = Pattern.compile("[ \\r\\n\\t]+");

	public static String collapseLineWhitespace(String s) {
		return s == null ? null : LINE_WHITESPACE.matcher(s).replaceAll(" ").trim();
	}

	public static XPath of(Step... steps) {
		return new XPath(ImmutableList.copyOf(steps));
	}

	public static XPath fromSteps(List<Step> steps) {
		return new XPath(ImmutableList.copyOf(steps));
	}

	// Merges each pair of paths that differ in exactly one positioned step whose
	// normalized forms are equal, replacing that step by its normalized form.
	public static Set<XPath> mergeSiblings(Set<XPath> alternatives) {
		// Pairs are visited in both orders, but both orders yield equal merged paths, so the set
		// keeps one; e.g. ul/li[1] and ul/li[2] give ul/li, and paths with no partner are not
		// returned.
		Set<XPath> mergedPaths = Sets.newHashSet();
		for (XPath path : alternatives) {
			for (XPath other : alternatives) {
				// Identity check skips pairing a path with itself.
				if (path != other) {
					XPath merged = null;
					if (path.steps.size() == other.steps.size()) {
						for (int i = 0; i < path.steps.size(); i++) {
							Step step = path.step(i);
							Step otherStep = other.step(i);
							if ((step instanceof PositionedStep) && (otherStep instanceof PositionedStep)) {
								if (!step.equals(otherStep)) {
									PositionedStep normalized = ((PositionedStep) (step)).normalize();
									PositionedStep otherNormalized = ((PositionedStep) (otherStep)).normalize();
									if (normalized.equals(otherNormalized)) {
										// A second differing positioned step cancels the merge,
										// since only single-step differences are merged.
										if (merged != null) {
											merged = null;
											break;
										}
										merged = path.replace(i, 1, normalized);
									} else {
										merged = null;
										break;
									}
								}
							} else {
								// Steps that are not positioned, such as alternatives or SELF,
								// must match exactly.
								if (!step.equals(otherStep)) {
									merged = null;
									break;
								}
							}
						}
					}
					if (merged != null) {
						mergedPaths.add(merged);
					}
				}
			}
		}
		return mergedPaths;
	}

	/**
	 * Returns the index of the first Alternatives step, or -1 when there is none.
	 */
	public int alternativeIndex() {
		int i = 0;
		for (Step step : steps) {
			if (step instanceof XPath.Alternatives) {
				return i;
			}
			i++;
		}
		return -1;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof XPath)) {
			return false;
		}
		final XPath other = (XPath) o;
		if (!(this instanceof XPath)) {
			return false;
		}
		final ImmutableList<Step> this$steps = this.steps;
		final ImmutableList<Step> other$steps = other.steps;
		Label_0065: {
			if (this$steps == null) {
				if (other$steps == null) {
					break Label_0065;
				}
			} else if (this$steps.equals(other$steps)) {
				break Label_0065;
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Gives 59 plus the list's hash, so equal step lists always hash alike.
		final int PRIME = 59;
		int result = 1;
		final ImmutableList<Step> $steps = this.steps;
		result = result * PRIME + (($steps == null) ? 0 : $steps.hashCode());
		return result;
	}
}
