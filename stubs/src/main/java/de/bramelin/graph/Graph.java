/*
 * Stand-in for the plant-modelling platform's graph: a root node whose tree runs along successor
 * and branch edges.
 */
package de.bramelin.graph;

import de.bramelin.graph.impl.Node;

public class Graph {

	private final Node root;

	public Graph(Node root) {
		this.root = root;
	}

	public Node getRoot() {
		return root;
	}

	/** The mask of the edge kinds that make up the graph's tree. */
	public int getTreePattern() {
		return Node.SUCCESSOR | Node.BRANCH;
	}
}
