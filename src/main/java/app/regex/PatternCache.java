/*
 * Compiles regular expressions once and shares them through two bounded Guava caches, one of
 * java.util.regex patterns and one of jregex RegexPattern objects. Both caches take their limits
 * from a system property read at class load. Compiled patterns match over a TimeoutCharSequence,
 * so each character read spends one step of a MatchBudget; iterationLimit caps the steps, while
 * cancellableLimit stops only when the request it watches is no longer active.
 */
package app.regex;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.beans.ConstructorProperties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jregex.REFlags;

public class PatternCache {
	private static final String cacheSpecProperty = PatternCache.class.getName() + ".cacheSpec";

	/**
	 * The property must hold a Guava cache spec string; the default keeps up to 10000 entries and
	 * evicts an entry an hour after its last access.
	 */
	private static final String cacheSpec = System.getProperty(cacheSpecProperty) == null ? "concurrencyLevel=16,maximumSize=10000,expireAfterAccess=1h" : System.getProperty(cacheSpecProperty);

	private static final LoadingCache<PatternKey, CompiledPattern> patternCache = CacheBuilder.from(cacheSpec).build(new CacheLoader<PatternKey, CompiledPattern>() {
		public final CompiledPattern load(final PatternKey key) {
			return new CompiledPattern() {
				// UNICODE_CASE and UNICODE_CHARACTER_CLASS are added to every key's flags, so case
				// folding and classes like \w follow Unicode rather than ASCII.
				private final Pattern pattern = Pattern.compile(key.regex, key.flags | Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS);
				@Override
				public final Matcher matcher(String s, MatchBudget budget) {
					return pattern.matcher(new TimeoutCharSequence(s, budget));
				}
				@Override
				public final String toString() {
					return key.regex;
				}
				@Override
				public final boolean equals(Object obj) {
					return obj instanceof CompiledPattern && obj.toString().equals(this.toString());
				}
				@Override
				public final int hashCode() {
					return this.toString().hashCode();
				}
				@Override
				public final String[] split(String s, MatchBudget budget) {
					return pattern.split(new TimeoutCharSequence(s, budget));
				}
			};
		}
	});
	
	private static final LoadingCache<FlagKey, RegexPattern> regexPatternCache = CacheBuilder.from(cacheSpec).build(new CacheLoader<FlagKey, RegexPattern>() {
		public final RegexPattern load(FlagKey key) throws Exception {
			// UNICODE is always set, with or without parsed flags
			int flags = REFlags.UNICODE;
			if (key.flags != null) {
				int perlFlags = 0;
				boolean enabled = true;
				// Reads the flag string left to right, with '-' switching later letters to
				// clearing and '+' switching back to setting; for "i-m", i is set and m is
				// cleared.
				for (int i = 0; i < key.flags.length(); i++) {
					switch (key.flags.charAt(i)) {
					case '-': enabled = false; break;
					case '+': enabled = true; break;
					default: 
						final int flag = RegexPattern.parseFlag(key.flags.charAt(i));
						if (enabled) {
							perlFlags |= flag;
						} else {
							perlFlags &= (~flag);
						}
					}
				}
				// Parsed flags replace the UNICODE default, which is then OR-ed back in.
				flags = perlFlags | REFlags.UNICODE;
			}
			return new RegexPattern(key.regex, flags);
		}
	});

	/**
	 * Each call returns a fresh counter; withinBudget returns false on its 10,000,000th call,
	 * which TimeoutCharSequence turns into RegexTimeoutException.
	 */
	public static final MatchBudget iterationLimit() {
		return new MatchBudget() {
			private int count;
			
			@Override
			public final boolean withinBudget() {
				return ++count < 10000000;
			}
		};
	}
	
	public static MatchBudget cancellableLimit(final request.RequestContext ctx) {
		return new MatchBudget() {
			private int count = 0;
			
			@Override
			public final boolean withinBudget() {
				// Checks the context only once every 100000 reads and then restarts the count; an
				// inactive context throws, a null context never does, and the method itself never
				// returns false.
				if (++count == 100000) {
					if (ctx != null && !ctx.isActive()) {
						throw new request.RequestCancelledException();
					}
					count = 0;
				}
				return true;
			}
		};
	}

	public static CompiledPattern compile(String pattern) {
		return compileWithFlags(pattern, 0);
	}

	private static CompiledPattern compileWithFlags(String pattern, int perlFlags) {
		// A null pattern yields null; a syntax error thrown while loading reaches the caller from
		// getUnchecked wrapped in an unchecked exception.
		return pattern == null ? null : patternCache.getUnchecked(new PatternKey(pattern, 0));
	}

	public static RegexPattern regexPattern(String pattern) {
		return regexPatternWithFlags(pattern, null);
	}

	private static RegexPattern regexPatternWithFlags(String pattern, String flags) {
		return regexPatternCache.getUnchecked(new FlagKey(pattern, null));
	}

	public interface CompiledPattern {
		Matcher matcher(final String s, final MatchBudget budget);

		String[] split(String s, MatchBudget budget);
	}

	static final class PatternKey {
		final String regex;
		final int flags;

		@Override
		public final boolean equals(Object o) {
			if (o == this) {
				return true;
			} else if (o instanceof PatternKey) {
				final PatternKey other = (PatternKey) o;
				if (regex == null ? other.regex != null : !regex
						.equals(other.regex))
					return false;
				if (flags != other.flags)
					return false;
				return true;
			}
			return false;
		}

		@Override
		public final int hashCode() {
			int PRIME = 59;
			int result = 1;
			result = result * PRIME + (regex == null ? 0 : regex.hashCode());
			result = result * PRIME + flags;
			return result;
		}

		@Override
		public final String toString() {
			return "PatternCache.Key(re=" + regex + ", flags=" + flags + ")";
		}

		@ConstructorProperties( { "re", "flags" })
		public PatternKey(String regex, int flags) {
			this.regex = regex;
			this.flags = flags;
		}
	}

	/**
	 * Keys regexPatternCache by the raw flag string, before parsing, so "i" and "+i" are separate
	 * entries even though they parse alike.
	 */
	static final class FlagKey {
		final String regex;
		final String flags;

		@Override
		public final boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (o instanceof FlagKey) {
				final FlagKey other = (FlagKey) o;
				if (this.regex == null ? other.regex != null : !this.regex
						.equals(other.regex))
					return false;
				if (this.flags == null ? other.flags != null : !this.flags
						.equals(other.flags))
					return false;
				return true;
			}
			return false;
		}

		@Override
		public final int hashCode() {
			int PRIME = 59;
			int result = 1;
			result = result * PRIME
					+ (this.regex == null ? 0 : this.regex.hashCode());
			result = result * PRIME
					+ (this.flags == null ? 0 : this.flags.hashCode());
			return result;
		}

		@Override
		public final String toString() {
			return "PatternCache.JKey(re=" + this.regex + ", flags="
					+ this.flags + ")";
		}

		@ConstructorProperties( { "re", "flags" })
		public FlagKey(String regex, String flags) {
			this.regex = regex;
			this.flags = flags;
		}
	}
}
