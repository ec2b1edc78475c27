/*
 * Simulates the plant's segments with JBullet: each FlexNode becomes a rigid cylinder along its
 * local z, joined to its parent segment's top joint by a Generic6DofConstraint that the node holds.
 * A segment with no parent FlexNode is joined to a fixed anchor at the origin, where the plant
 * stands. Gravity pulls along -y. Segments do not collide with each other.
 */
package uk.ac.calrolor.grophysics;

import com.bulletphysics.collision.broadphase.DbvtBroadphase;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.CylinderShapeZ;
import com.bulletphysics.collision.shapes.SphereShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.Generic6DofConstraint;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.HashMap;

import javax.vecmath.Vector3f;

public class PhysicsModel {

	private final DiscreteDynamicsWorld world;
	private final RigidBody anchor;
	private final Map<FlexNode, MassObject> massObjects = new HashMap<>();
	/** Mass objects waiting for their bodies, added at the next step rather than mid-walk. */
	private final Set<MassObject> deferred = new LinkedHashSet<>();

	public PhysicsModel() {
		DefaultCollisionConfiguration config = new DefaultCollisionConfiguration();
		world = new DiscreteDynamicsWorld(new CollisionDispatcher(config), new DbvtBroadphase(),
				new SequentialImpulseConstraintSolver(), config);
		world.setGravity(new Vector3f(0, -9.81f, 0));
		anchor = new RigidBody(0, new DefaultMotionState(), new SphereShape(0));
		world.addRigidBody(anchor, (short) 1, (short) 0);
	}

	/** The mass object of a FlexNode, made on first ask; null for any other object. */
	public MassObject getMassObject(Object object) {
		if (!(object instanceof FlexNode)) {
			return null;
		}
		return massObjects.computeIfAbsent((FlexNode) object,
				n -> new MassObject(n, "FlexNode#" + massObjects.size()));
	}

	public void addDeferred(MassObject m) {
		deferred.add(m);
	}

	/** Adds the queued segments' bodies, then advances the simulation by timeStep seconds. */
	public void step(float timeStep) {
		for (MassObject m : deferred) {
			initialise(m);
		}
		deferred.clear();
		world.stepSimulation(timeStep, 10);
	}

	private void initialise(MassObject m) {
		if (m.isInitialised()) {
			return;
		}
		FlexNode node = m.node;
		CollisionShape shape = new CylinderShapeZ(
				new Vector3f(node.getRadius(), node.getRadius(), node.getLength() / 2));
		Vector3f inertia = new Vector3f();
		shape.calculateLocalInertia(node.mass, inertia);
		RigidBodyConstructionInfo info = new RigidBodyConstructionInfo(node.mass, new DefaultMotionState(),
				shape, inertia);
		m.body = new RigidBody(info);
		m.body.setActivationState(CollisionObject.DISABLE_DEACTIVATION);
		attach(m);
		world.addRigidBody(m.body, (short) 1, (short) 0);
	}

	/** Brings an initialised mass object's body and joint into line with its node as the graph has it now. */
	public void updatePosition(MassObject m) {
		attach(m);
	}

	/**
	 * Places the body so that its bottom joint frame meets its parent's top joint frame, and joins
	 * the two there by a fresh constraint that replaces any earlier one.
	 */
	private void attach(MassObject m) {
		FlexNode node = m.node;
		FlexNode parent = node.getParentFlexNode();
		RigidBody parentBody = anchor;
		Transform top = new Transform();
		top.setIdentity();
		if (parent != null) {
			MassObject pm = getMassObject(parent);
			initialise(pm);
			parentBody = pm.body;
			top = parent.getTopJointFrame();
		}
		Transform bottom = node.getBottomJointFrame();
		Transform place = parentBody.getWorldTransform(new Transform());
		place.mul(top);
		Transform inverseBottom = new Transform();
		inverseBottom.inverse(bottom);
		place.mul(inverseBottom);
		m.body.setCenterOfMassTransform(place);

		if (node.getJoint() != null) {
			world.removeConstraint(node.getJoint());
		}
		Generic6DofConstraint joint = new Generic6DofConstraint(parentBody, m.body, top, bottom, true);
		joint.getTranslationalLimitMotor().damping = node.linDamping;
		joint.getTranslationalLimitMotor().restitution = node.linBounce;
		for (int i = 0; i < 3; i++) {
			joint.getRotationalLimitMotor(i).damping = node.rotDamping;
			joint.getRotationalLimitMotor(i).bounce = node.rotBounce;
		}
		joint.calculateTransforms();
		world.addConstraint(joint, true);
		node.setJoint(joint);
	}
}
