/*
 * Walks the scene graph and passes each node that has a mass object to the physics model. A mass
 * object that is already initialised gets its position updated, and any other is queued for
 * deferred adding. init must run before traversal, since it stores the model and starts the walk
 * over the graph's tree pattern from the given matrix.
 */
package uk.ac.calrolor.grophysics;

import de.bramelin.graph.GraphState;
import de.bramelin.graph.Path;
import de.bramelin.graph.impl.Node;
import de.bramelin.imp3d.Visitor3D;
import de.bramelin.rgg.Library;

import javax.vecmath.Matrix4d;

/**
 * 
 * PhysicsVisitor implementation to traverse the scene graph. Nodes with a
 * corresponding mass object are either queued for adding to the physics model
 * or have their position updated.
 */
public class PhysicsVisitor extends Visitor3D {

	private boolean debug = false;
	private PhysicsModel physicsModel;

	public void init(GraphState gs, Matrix4d initial, PhysicsModel pm) {
		physicsModel = pm;
		super.init(gs, gs.getGraph().getTreePattern(), initial);
	}

	@Override
	protected void visitEnterImpl(Object object, boolean asNode, Path path) {
		// Edges and non-Node objects are skipped.
		if (!asNode || !(object instanceof Node))
			return;
		MassObject m = physicsModel.getMassObject(object);
		if (m != null) {
			if (m.isInitialised()) {
				if (debug) {
					Library.println("\nPhysicsVisitor: Move MassObject "
							+ m.getName());
				}
				physicsModel.updatePosition(m);
			} else {
				if (debug) {
					Library.println("\nPhysicsVisitor: New MassObject "
							+ m.getName());
				}
				physicsModel.addDeferred(m);
			}
		}
	}

	@Override
	protected void visitLeaveImpl(Object object, boolean asNode, Path path) {

	}

	public void setDebug(boolean b) {
		debug = b;

	}
}
