/*
 * Wraps one Page in a new QueryExample whose page list holds only that page, so a page can be used
 * wherever a Guava Function from Page to QueryExample is expected.
 */
package com.syvifen.builder.api.builder;

import com.google.common.base.Function;
import com.syvifen.builder.data.QueryExample;
import com.syvifen.data.Page;

import java.util.Collections;

final class PageToQueryExample implements Function<Page, QueryExample> {
	PageToQueryExample(RegressionFormer regressionFormer) {
	}

	@Override
	public QueryExample apply( Page input ) {
		QueryExample example = new QueryExample();
		example.setPages(Collections.singletonList(input));
		return example;
	}
}
