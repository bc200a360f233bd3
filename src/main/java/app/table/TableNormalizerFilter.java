/*
 * Rewrites a SAX stream of HTML-style tables so that each cell with colspan or rowspan is repeated
 * into every grid position it covers. A stack of Table objects tracks the current row and column
 * of each open table. A spanning td or th registers a Duplicator, and bufferEvent records the
 * cell's events into it. At row starts and after each cell or row end, replayEvents feeds those
 * events back through this filter's own handlers, which advance the counters and can trigger
 * further replays.
 */
package app.table;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class TableNormalizerFilter extends XMLFilterImpl {
	/**
	 * Never reset, so numbers keep rising across the whole stream; each value becomes a Table's
	 * depth.
	 */
	private AtomicInteger tableCounter = new AtomicInteger();
	/**
	 * Innermost table sits at the head, since push, peek and pop all work on the front.
	 */
	private LinkedList<Table> tableStack = new LinkedList<>();
	/**
	 * Set during replay so that replayed cells are not normalized and registered again.
	 */
	private boolean replaying;
	
	@Override
	@SneakyThrows
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		Attributes modifiedAtts = attributes;
		if (!replaying && ("td".equals(localName) || "th".equals(localName))) modifiedAtts = normalizeAttributes(attributes);
		else if ("table".equals(localName)) tableStack.push(new Table(tableCounter.incrementAndGet()));
		
		// Buffered after normalizeAttributes, so a spanning cell's own start tag goes into the
		// duplicator it just registered.
		bufferEvent(new StartElementEvent(uri, localName, qName, modifiedAtts, attributes));
		
		// Live events go downstream with the attributes they arrived with; replayed events arrive
		// here with the stored modified set.
		super.startElement(uri, localName, qName, attributes);
		
		// Fills covered positions at column 0, such as those below a rowspan cell in the first
		// column.
		if ("tr".equals(localName)) replayEvents();
	}
	
	/*
	 Spanning cells are hidden and registered as duplicators, so their content is replayed into every covered position
	 */
	private Attributes normalizeAttributes(Attributes attributes) {
		// A covered position keeps its attributes and registers nothing.
		if (findCoveringDuplicator() != null) return attributes;
		
		int colspan = 1;
		int rowspan = 1;
		
		AttributesImpl impl = new AttributesImpl();
		
		for (int idx = 0; idx < attributes.getLength(); idx++) {
			if (attributes.getLocalName(idx).equals("colspan")) {
				try {
					colspan = Integer.parseInt(attributes.getValue(idx));
					// Zero or negative spans count as 1, and unparsable values keep the default of
					// 1.
					colspan = Math.max(1, colspan);
				} catch (NumberFormatException ignore) {}
			} else if (attributes.getLocalName(idx).equals("rowspan")) {
				try {
					rowspan = Integer.parseInt(attributes.getValue(idx));
					rowspan = Math.max(1, rowspan);
				} catch (NumberFormatException ignore) {}
			} else {
				// Every attribute except colspan and rowspan is copied, so the modified set drops
				// both spans.
				impl.addAttribute(
						attributes.getURI(idx),
						attributes.getLocalName(idx),
						attributes.getQName(idx),
						attributes.getType(idx),
						attributes.getValue(idx)
						);
			}
		}
		
		if (colspan == 1 && rowspan == 1) return attributes;
		
		Table table = currentTable();
		
		if (table.duplicators == null) table.duplicators = new ArrayList<>();
		// Ranges are half-open: colspan 2 and rowspan 3 at row 1, column 0 cover rows 1 to 3 and
		// columns 0 to 1.
		table.duplicators.add(new Duplicator(table, table.col, table.col + colspan, table.row, table.row + rowspan));
		
		impl.addAttribute("", "style", "style", "CDATA", "display: none;");
		impl.addAttribute("", "io-table-normalizer", "io-table-normalizer", "CDATA", "");
		
		return impl;
	}
	
	private Table currentTable() {
		return this.tableStack.peek();
	}
	
	@Override
	@SneakyThrows
	public void endElement(String uri, String localName, String qName) {
		if ("tr".equals(localName)) {
			Table table = currentTable();
			table.col++;
			
			replayEvents();
		}
		
		super.endElement(uri, localName, qName);
		
		// The end tag is buffered while col still points at the cell, so it joins the cell's own
		// duplicator.
		bufferEvent(new EndElementEvent(uri, localName, qName));
		
		final Table table;
		if ((table = currentTable()) == null) return;
		
		if ("td".equals(localName) || "th".equals(localName)) {
			// Consecutive covered positions fill in a chain: each replayed end tag returns here,
			// advances the column and replays again.
			table.col++;
			
			replayEvents();
		} else if ("tr".equals(localName)) {
			table.row++;
			table.col = 0;
			
			if (table.duplicators != null) {
				Iterator<Duplicator> iter = table.duplicators.iterator();
				
				while (iter.hasNext()) {
					Duplicator dup = iter.next();
					
					// With rowspan 2 from row 0, toRow is 2, so the duplicator is dropped when the
					// second row ends.
					if (dup.toRow <= table.row) {
						iter.remove();
					}
				}
			}
		} else if ("table".equals(localName)) {
			// Popped only after buffering, so the closing tag reaches the duplicators of enclosing
			// tables.
			tableStack.pop();
		}
	}
	
	private void replayEvents() {
		final Duplicator duplicator;
		if ((duplicator = findCoveringDuplicator()) == null) return;
		
		replaying = true;
		for (int i = 0; i < duplicator.events.size(); i++) {
			Object event = duplicator.events.get(i);
			
			if (event instanceof TextEvent) {
				TextEvent text = (TextEvent) event;
				characters(text.ch, text.start, text.length);
			} else if (event instanceof StartElementEvent) {
				StartElementEvent start = (StartElementEvent) event;
				
				// The spanning cell's own elements replay with modified attributes, while elements
				// of a nested table, which is now current, use the original ones.
				if (duplicator.table != currentTable()) {
					startElement(start.uri, start.localName, start.qName, start.atts);
				} else {
					startElement(start.uri, start.localName, start.qName, start.modifiedAtts);
				}
			} else if (event instanceof EndElementEvent) {
				EndElementEvent end = (EndElementEvent) event;
				endElement(end.uri, end.localName, end.qName);
			}
		}
		replaying = false;
	}
	
	/**
	 * Returns the first duplicator of the current table that covers its position without being its
	 * origin; with colspan 2 at (0,0), position (0,1) matches but (0,0) does not.
	 */
	private Duplicator findCoveringDuplicator() {
		Table table = currentTable();
		if (table.duplicators == null) return null;
		
		for (Duplicator dup : table.duplicators) {
			int row = dup.table.row;
			int col = dup.table.col;
			
			boolean isOriginal = dup.fromCol == col && dup.fromRow == row;
			
			if (
					!isOriginal &&
					dup.fromRow <= row && row < dup.toRow &&
					dup.fromCol <= col && col < dup.toCol
			) return dup;
		}
		
		return null;
	}
	
	@Override
	@SneakyThrows
	public void characters(char[] cs, int start, int length) {
		bufferEvent(new TextEvent(cs, start, length));
		super.characters(cs, start, length);
	}
	
	/*
	 Add event to all table duplicators for current row and column
	 */
	private void bufferEvent(Object event) {
		for (Table table : tableStack) {
			final Duplicator duplicator;
			
			if (table.duplicators == null) {
				duplicator = null;
			} else {
				Duplicator match = null;
				for (Duplicator dup : table.duplicators) {
					// Only a duplicator whose origin is this table's current position collects the
					// event, that is, the spanning cell being read.
					if (dup.fromRow == dup.table.row && dup.fromCol == dup.table.col) {
						match = dup;
						break;
					}
				}
				duplicator = match;
			}
			
			if (duplicator != null) {
				duplicator.events.add(event);
			}
		}
	}
	
	@Data
	@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({
			"depth"
	})))
	static final class Table {
		private final int depth;
		
		int row;
		int col;
		List<Duplicator> duplicators;
		
		private Set<String> ids = new HashSet<String>();
		
		@Override
		public String toString() {
			return new StringBuilder().append("Table@").append(depth).toString();
		}
	}
	
	@Data
	@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({
			"table", "fromCol", "toCol", "fromRow", "toRow"
	})))
	static final class Duplicator {
		final Table table;
		final int fromCol;
		final int toCol;
		final int fromRow;
		final int toRow;
		
		final List<Object> events = new ArrayList<>();
		
		@Override
		public String toString() {
			return new StringBuilder("TableNormalizerXMLFilter.Duplicator(table=").append(table)
					.append(", fromCol=").append(fromCol)
					.append(", toCol=").append(toCol)
					.append(", fromRow=").append(fromRow)
					.append(", toRow=").append(toRow)
					.append(", events=").append(events)
					.append(")").toString();
		}
	}
	
	@Data
	@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({
			"uri", "localName", "qName", "modifiedAtts", "atts"
	})))
	static final class StartElementEvent {
		final String uri;
		final String localName;
		final String qName;
		final Attributes modifiedAtts;
		final Attributes atts;
		
		@Override
		public String toString() {
			return new StringBuilder("TableNormalizerXMLFilter.StartElement(uri=").append(uri)
					.append(", localName=").append(localName)
					.append(", qName=").append(qName)
					.append(", modifiedAtts=").append(modifiedAtts)
					.append(", atts=").append(atts)
					.append(")").toString();
		}
	}
	
	@Data
	@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({
			"uri", "localName", "qName"
	})))
	static final class EndElementEvent {
		final String uri;
		final String localName;
		final String qName;
		
		@Override
		public String toString() {
			return new StringBuilder("TableNormalizerXMLFilter.EndElement(uri=").append(uri)
					.append(", localName=").append(localName)
					.append(", qName=").append(qName)
					.append(")").toString();
		}
	}
	
	@Data
	@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({
			"ch", "start", "length"
	})))
	static final class TextEvent {
		final char[] ch;
		final int start;
		final int length;
		
		@Override
		public String toString() {
			return new StringBuilder("TableNormalizerXMLFilter.Text(ch=").append(Arrays.toString(ch))
					.append(", start=").append(start)
					.append(", length=").append(length)
					.append(")").toString();
		}
	}
}
