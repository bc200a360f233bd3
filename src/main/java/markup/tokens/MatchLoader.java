package markup.tokens;

import app.regex.RegexTimeoutException;

import com.google.common.cache.CacheLoader;
import com.google.common.collect.Sets;

import app.regex.MatchBudget;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import markup.tokens.RegExpGenerator.ReRun;
import markup.tokens.RegExpGenerator.ReRunResult;

final class MatchLoader extends CacheLoader<ReRun, ReRunResult> {

	private RegExpGenerator generator;

	MatchLoader(RegExpGenerator generator){
		this.generator = generator;
	}

	/**
	 * run the generated regex on the input within the match budget, record each match as
	 * "text before group:group" together with the number of budget checks used
	 */
	private ReRunResult countMatches(ReRun rerun) {
		final AtomicInteger checks = new AtomicInteger();
		Matcher m = rerun.jrePattern.matcher(rerun.input, new MatchBudget() {

			@Override
			public boolean withinBudget(){

				// Turns false from the matchBudget-th check on, and every search on this matcher
				// shares the one counter.
				if(checks.incrementAndGet()<generator.matchBudget) return true;
				return false;
			}
		});

		boolean match=false;
		try {
			match = m.find();
		} catch (RegexTimeoutException e) {
			// a search that ran out of budget counts as no match
		}
		if(match){
			Set<String> matched = Sets.newHashSet();
			try {
				do{
					// Key is the trimmed text before group 1, ':', then trimmed group 1: input
					// "Price: 12" with group " 12" gives "Price::12". The set drops repeats.
					matched.add(
							rerun.input.substring(0, m.start(1)).trim()
							+":"+rerun.input.substring(m.start(1), m.end(1)).trim()
					);

				}while(m.find());
			} catch (RegexTimeoutException e) {
				// so does one that runs out of budget after the first match
				return new ReRunResult(0, Collections.<String>emptySet());
			}

			// Only runs that finish report their check count; a run cut off by the budget reports
			// 0 and no matches, even after earlier matches.
			return new ReRunResult(checks.get(), matched);
		}else{
			return new ReRunResult(0, Collections.<String>emptySet());
		}

	}

	@Override
	public ReRunResult load(ReRun rerun) throws Exception {
		return countMatches(rerun);
	}

}
