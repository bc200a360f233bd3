/*
 * Turns each crawl event into one tab-separated line of time, stage, depth, URL, parent URL and
 * error message. The line goes first to the writeLine hook, then, if a writer was given, to that
 * writer, with a flush after each line. Stop events do nothing.
 */
package com.syvifen.builder.api.crawler;

import crawl.CrawlListener;

import java.beans.ConstructorProperties;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import crawl.CrawlRequest;

import crawl.CrawlStage;

public class CrawlLogListener implements CrawlListener {

	private static final Logger log = LoggerFactory.getLogger(CrawlLogListener.class);

	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	private Writer logStreamWriter;

	@ConstructorProperties({ "logStreamWriter" })
	public CrawlLogListener(final Writer logStreamWriter) {
		this.logStreamWriter = logStreamWriter;
	}

	@Override
	public void onEvent(final CrawlRequest request, final CrawlStage stage, final CrawlRequest parent, final Throwable throwable) {

		final StringBuilder b = new StringBuilder();
		b.append(CrawlLogListener.timeFormat.format(new Date()));
		b.append('\t');
		b.append(stage.toString());
		b.append('\t');
		b.append(String.valueOf(request.depth));
		b.append('\t');
		b.append(request.url);
		b.append('\t');
		// Missing parent or error leaves its column empty but keeps the tab, so every line has six
		// fields.
		if (parent != null) {
			b.append(parent.url);
		}
		b.append('\t');
		if (throwable != null) {
			b.append(throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
		}
		b.append('\n');
		final String line = b.toString();
		writeLine(line);
		if (logStreamWriter != null) {
			try {
				logStreamWriter.write(line);
				logStreamWriter.flush();
			} catch (final Exception e) {
				log.error("crawling error", e);
			}
		}
	}

	/**
	 * Subclass hook that receives each formatted line, trailing newline included, before the
	 * writer does.
	 */
	protected void writeLine(final String logLine) {

		// default do nothing
	}

	@Override
	public void onStop() {

		// No op
	}
}
