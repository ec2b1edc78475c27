/*
 * Stand-in for the plant-modelling platform's view of a graph at one point of a run.
 */
package de.bramelin.graph;

public class GraphState {

	private final Graph graph;

	public GraphState(Graph graph) {
		this.graph = graph;
	}

	public Graph getGraph() {
		return graph;
	}
}
