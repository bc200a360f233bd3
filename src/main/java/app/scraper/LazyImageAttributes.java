package app.scraper;

/**
 * Common lazy image attributes
 */
public interface LazyImageAttributes {

	/**
	 * Common lazy image src/srcset attributes
	 */
	public static String[] lazySrcAttributes = new String[]{"data-src", "original-src", "data-original", "data-lazy-src", "image-src", "lazysrc", "lazy-src", "data-lazyload-src"};

}
