/*
 * Tallies crawl events by stage into the Stats object passed in, calling incrementAndGet on the
 * counter for queued, robots-disallowed, fetched, failed-fetch, converted, failed-convert or error
 * events.
 */
package com.syvifen.builder.api.crawler;

import com.syvifen.builder.api.crawler.data.Stats;

import crawl.CrawlListener;

import java.beans.ConstructorProperties;

import crawl.CrawlRequest;

import crawl.CrawlStage;

public class CrawlStatsListener implements CrawlListener {

	private Stats stats;

	@ConstructorProperties({ "stats" })
	public CrawlStatsListener(final Stats stats) {
		this.stats = stats;
	}

	@Override
	public void onEvent(final CrawlRequest request, final CrawlStage stage, final CrawlRequest parent, final Throwable throwable) {

		// Link, uploaded and upload-failed events reach this switch but change no counter, as does
		// any stage with no case here.
		switch (stage) {
		case LINK:
			break;
		case QUEUE:
			stats.getQueue().incrementAndGet();
			break;
		case ROBOTS_DISALLOWED:
			stats.getRobots().incrementAndGet();
			break;
		case UPLOADED:
			break;
		case UPLOAD_FAILED:
			break;
		case FETCH:
			stats.getFetch().incrementAndGet();
			break;
		case SERVER_FAIL:
			stats.getFailedFetch().incrementAndGet();
			break;
		case CONVERT:
			stats.getConvert().incrementAndGet();
			break;
		case FAILED_CONVERT:
			stats.getFailedConvert().incrementAndGet();
			break;
		case ERROR:
			stats.getError().incrementAndGet();
			break;
		}
	}

	@Override
	public void onStop() {

	}
}
