/*
 * Classifies one extracted column into a set of tags based on its text, the kinds of nodes it
 * holds, and how densely it fills the table's rows. The nodes from every cell are flattened into
 * one list and all texts into another. The constructor then checks text patterns, node kinds and
 * density in turn, each adding tags to one builder. The result is frozen into an immutable enum
 * set.
 */
package app.columns;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import groups.ResultTable;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class CellTags {
	public static enum Tag {
		IMG, PRICE, HAS_PRICE, ALL_HAS_NUMBER, NUMBER, DATE, LINK, PLAIN, LIST, HTML, HAS_DYN_IMG,
		HAS_IMG, HAS_IMG_SRCSET, CONSTANT_LINK_TEXT, HAS_ANY_IMG, CONSTANT, JAVASCRIPT_LINK, CONTENT_LINK_HREFS,
		HAS_ANY_LINK, CURRENCY, SINGLE, RARE, FULL, GAPS, HAS_DATES
	};

	public final ImmutableSet<Tag> tags;

	/**
	 * rows is the table's total row count, which is compared with the flattened node count to
	 * choose the density tag.
	 */
	public CellTags(ResultTable column, String xPath, int rows) {
		ImmutableSet.Builder<Tag> tagsBuilder = ImmutableSet.builder();

		if (HtmlNodes.hasMultipleCandidates(column)) {
			tagsBuilder.add(Tag.LIST);
		}

		// Examine column:
		List<Node> columnList = Lists.newArrayList(Iterables.concat(Lists.transform(Arrays.asList(column.cells),
				Arrays::asList)));
		// A cell may hold several nodes, so columnList counts nodes rather than rows, and textList
		// concatenates the texts of every cell.
		List<String> textList = Lists.newArrayList(Iterables.concat(column.texts));

		// An empty column gets no tags apart from a possible LIST.
		if (columnList.size() > 0) {

			// Only the first text pattern that holds adds a tag, so a price list never also gets
			// NUMBER or HAS_DATES.
			if (ListPatterns.isPriceList(textList)) {
				tagsBuilder.add(Tag.PRICE);
			} else if (ListPatterns.isDateList(textList)) {
				tagsBuilder.add(Tag.DATE);
			} else if (ListPatterns.isNumberList(textList)) {
				tagsBuilder.add(Tag.NUMBER);
			} else if (ListPatterns.hasPrice(textList)) {
				tagsBuilder.add(Tag.HAS_PRICE);
			} else if (ListPatterns.hasDates(textList)) {
				tagsBuilder.add(Tag.HAS_DATES);
			} else if (ListPatterns.allHaveNumber(textList)) {
				tagsBuilder.add(Tag.ALL_HAS_NUMBER);
			}

			// The image and plain branches clear hasHtml. HTML survives only for anchor columns,
			// or for mixed columns that contain an anchor or image.
			boolean hasHtml = HtmlNodes.hasOtherElement(columnList);

			if (HtmlNodes.allAnchors(columnList)) {

				if (HtmlNodes.allEqual(textList)) {
					tagsBuilder.add(Tag.CONSTANT_LINK_TEXT);
				}

				// If some anchor has an empty link, the column is tagged as script links and PLAIN
				// instead of LINK.
				if (!HtmlNodes.noneEmptyLinks(columnList)) {
					tagsBuilder.add(Tag.JAVASCRIPT_LINK);
					tagsBuilder.add(Tag.PLAIN);
				} else {
					String commonHref = HtmlNodes.commonHref(columnList);
					if (commonHref != null) {
						tagsBuilder.add(Tag.CONTENT_LINK_HREFS);
						tagsBuilder.add(Tag.LINK);
					} else {
						tagsBuilder.add(Tag.LINK);
						if (HtmlNodes.allHaveImageChild(columnList)) {
							tagsBuilder.add(Tag.HAS_IMG);
						} else if (HtmlNodes.anyImageOnly(columnList)) {
							tagsBuilder.add(Tag.HAS_ANY_IMG);
						}
					}
				}

			} else if (HtmlNodes.allImages(columnList)) {
				tagsBuilder.add(Tag.IMG);
				hasHtml = false;

				// Source checks run in order: srcset first, then a source found through the
				// column's groups, and only then a shared src, which marks the column CONSTANT.
				if (HtmlNodes.hasSrcset(column.cells)) {
					tagsBuilder.add(Tag.HAS_IMG_SRCSET);
					tagsBuilder.add(Tag.HAS_ANY_IMG);
				} else if (HtmlNodes.firstSourceFromGroups(column) != null)

				{
					tagsBuilder.add(Tag.HAS_DYN_IMG);
					tagsBuilder.add(Tag.HAS_ANY_IMG);
				} else if (HtmlNodes.commonSrc(columnList) != null) {
					tagsBuilder.add(Tag.CONSTANT);
				}

			} else if (HtmlNodes.allHaveSeveralImages(columnList)) {
				tagsBuilder.add(Tag.IMG);
				tagsBuilder.add(Tag.LIST);
				hasHtml = false;

				if (HtmlNodes.hasSrcset(column.cells)) {
					tagsBuilder.add(Tag.HAS_IMG_SRCSET);
					tagsBuilder.add(Tag.HAS_ANY_IMG);
				} else if (HtmlNodes.firstSourceFromGroups(column) != null)

				{
					tagsBuilder.add(Tag.HAS_DYN_IMG);
					tagsBuilder.add(Tag.HAS_ANY_IMG);
				} else if (HtmlNodes.commonSrc(columnList) != null) {
					tagsBuilder.add(Tag.CONSTANT);
				}
			} else {
				if (HtmlNodes.noAnchorsOrImages(columnList)) {
					tagsBuilder.add(Tag.PLAIN);
					hasHtml = false;

					if (HtmlNodes.allEqual(textList)) {
						tagsBuilder.add(Tag.CONSTANT);
						if (ListPatterns.isCurrency(textList.get(0))) {
							tagsBuilder.add(Tag.CURRENCY);
						}
					}
				} else if (HtmlNodes.anyAnchor(columnList)) {
					tagsBuilder.add(Tag.HAS_ANY_LINK);
				}

				if (HtmlNodes.anyImage(columnList)) {
					tagsBuilder.add(Tag.HAS_ANY_IMG);
				}
			}

			if (hasHtml) {
				tagsBuilder.add(Tag.HTML);
			}

			// With rows = 9: one node gives SINGLE, 9 nodes give FULL, 2 give RARE because 2 < 3,
			// and 5 give GAPS.
			if (columnList.size() == 1)
				tagsBuilder.add(Tag.SINGLE);
			else if (columnList.size() == rows)
				tagsBuilder.add(Tag.FULL);
			else if ((float) columnList.size() < rows / 3f)
				tagsBuilder.add(Tag.RARE);
			else
				tagsBuilder.add(Tag.GAPS);
		}
		this.tags = Sets.immutableEnumSet(tagsBuilder.build());
	}
}
