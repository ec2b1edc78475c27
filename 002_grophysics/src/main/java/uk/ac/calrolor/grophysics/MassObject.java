/*
 * A segment's part in the physics model: the FlexNode, a name for debug lines, and the rigid body
 * that PhysicsModel gives it when it takes the segment off its queue.
 */
package uk.ac.calrolor.grophysics;

import com.bulletphysics.dynamics.RigidBody;

public class MassObject {

	final FlexNode node;
	private final String name;
	/** Null until the model has added the segment's body. */
	RigidBody body;

	MassObject(FlexNode node, String name) {
		this.node = node;
		this.name = name;
	}

	public boolean isInitialised() {
		return body != null;
	}

	public String getName() {
		return name;
	}
}
