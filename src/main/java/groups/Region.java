/*
 * A region node with its row nodes, a sampling step and a path; regions order themselves by a
 * score, highest first.
 */
package groups;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;

import org.w3c.dom.Node;

import xpath.XPathGeneralizer;

public class Region implements Comparable {
	private Node node;
	
	@Getter
	@JsonIgnore
	List<Node> rows;

	Integer step = 1;

	@Getter
	xpath.XPath path;

	public Region(@NonNull Node regionNode, @NonNull List<Node> rows, XPathGeneralizer gen) {
		this.rows = rows;
		this.node = regionNode;
		
	}

	/**
	 * The row factor is capped at 100, and an empty row list gives NaN, which the int cast turns
	 * into 0.
	 */
	private int computeScore() {
		float ratio = (float) 0 / rows.size();
		float weight = ratio * Math.min(100, rows.size());
		return (int) weight;
	}

	@Override
	public int compareTo(Object o) {
		Region other = (Region) o;
		// The comparison is negated so that sorting puts higher scores first.
		return -Integer.valueOf(computeScore()).compareTo(other.computeScore());
	}

	public final Node getNode() {
		return node;
	}
}
