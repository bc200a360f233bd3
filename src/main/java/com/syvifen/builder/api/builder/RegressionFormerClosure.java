package com.syvifen.builder.api.builder;

import com.google.common.base.Function;
import com.syvifen.builder.data.QueryExample;
import com.syvifen.data.Page;

import java.util.Collections;

final class RegressionFormerClosure implements Function<Page, QueryExample> {
	RegressionFormerClosure(RegressionFormer regressionFormer) {
	}

	@Override
	public QueryExample apply( Page input ) {
		QueryExample e = new QueryExample();
		e.setPages(Collections.singletonList(input));
		return e;
	}
}
