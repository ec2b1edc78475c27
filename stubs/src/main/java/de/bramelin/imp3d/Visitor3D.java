/*
 * Stand-in for the plant-modelling platform's 3D scene visitor: walk() does the platform's walk,
 * depth first from the graph's root along the edges of the tree pattern, entering and leaving each
 * node (asNode true) and each edge (asNode false) with the path walked so far.
 */
package de.bramelin.imp3d;

import de.bramelin.graph.GraphState;
import de.bramelin.graph.Path;
import de.bramelin.graph.impl.Node;

import javax.vecmath.Matrix4d;

public abstract class Visitor3D {

	private GraphState graphState;
	private int pattern;

	public void init(GraphState gs, int treePattern, Matrix4d initial) {
		graphState = gs;
		pattern = treePattern;
	}

	public void walk() {
		walk(graphState.getGraph().getRoot(), new Path());
	}

	private void walk(Node node, Path path) {
		path.add(node);
		visitEnterImpl(node, true, path);
		for (Node.Edge e : node.getOutgoingEdges()) {
			if ((e.kind & pattern) != 0) {
				path.add(e);
				visitEnterImpl(e, false, path);
				walk(e.target, path);
				visitLeaveImpl(e, false, path);
				path.remove(path.size() - 1);
			}
		}
		visitLeaveImpl(node, true, path);
		path.remove(path.size() - 1);
	}

	protected abstract void visitEnterImpl(Object object, boolean asNode, Path path);

	protected abstract void visitLeaveImpl(Object object, boolean asNode, Path path);
}
