/*
 * A plant segment: a cylinder that carries mass, stiffness, damping and bounce values and holds
 * the six-degree-of-freedom constraint that links it to its parent segment. The joint frames put
 * the bottom joint at -length/2 and the top joint at +length/2 along local z. ageJoint scales the
 * constraint's current angles by a factor and folds that rotation into jointFrameOffset.
 * getBottomJointFrame then applies the offset, so each call to ageJoint changes every later bottom
 * frame. The static block builds a node type whose managed float fields map indices to these
 * attributes for the graph framework.
 */
package uk.ac.calrolor.grophysics;

import com.bulletphysics.dynamics.constraintsolver.Generic6DofConstraint;
import com.bulletphysics.linearmath.Transform;

import de.bramelin.graph.impl.Node;
import de.bramelin.imp3d.objects.Cylinder;
import de.bramelin.reflect.Type;
import de.bramelin.rgg.Library;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3d;

/**
 * FlexNode
 * 
 * What is a FlexNode? It extends <code>Cylinder</code>, which is used to represent the
 * segmentation of the plant. It also maintains a <code>Generic6DofConstraint</code> which
 * is used to specify bending and twisting relative to its parent <code>FlexNode</code>.
 * 
 * The <code>FlexNode.ageJoint()</code> method is used to straighten the
 * <code>FlexNode</code> (towards the growth direction) as each one reaches maturity.
 * <code>jointFrameOffset</code> holds the relative orientation accumulated by
 * <code>ageJoint()</code> and is applied to the bottom joint frame.
 */
public class FlexNode extends Cylinder {

	private static final long serialVersionUID = -7688781891937691880L;

	/**
	 * Must stay declared before the static block: that block builds a prototype FlexNode, and an
	 * initializer placed after it would not have run yet, so the prototype would get 0.
	 */
	static float DEFAULT_MASS = 0.001f;

	static float DEFAULT_STIFFNESS = 0.5f;

	public float mass;

	// Torsional Stiffness
	public float stiffnessT;

	// TODO Map bend from crvs tensor dof function to these
	// Linear Stiffness in x direction
	public float stiffnessX;

	// Linear Stiffness in y direction
	public float stiffnessY;

	// Linear Stiffness in z direction
	public float stiffnessZ;

	public float rotDamping;

	public float linDamping;

	public float linBounce;

	public float rotBounce;

	/**
	 * Stays null until setJoint is called; ageJoint only warns and returns while it is null.
	 */
	Generic6DofConstraint joint;

	/**
	 * Starts as identity, so the bottom frame is unchanged until ageJoint runs; each ageJoint call
	 * multiplies a further rotation onto its right.
	 */
	Matrix4d jointFrameOffset;

	// ------------------------------------------------------------------------------------------
	public FlexNode() {
		// Default segment is 1 long with radius 0.05.
		this(1.0f, 0.05f, DEFAULT_MASS);
	}

	public FlexNode(float length, float radius) {
		this(length, radius, DEFAULT_MASS);
	}

	public FlexNode(float length, float radius, float mass) {
		super(length, radius);

		this.mass = mass;

		this.stiffnessT = DEFAULT_STIFFNESS;
		this.stiffnessX = DEFAULT_STIFFNESS;
		this.stiffnessY = DEFAULT_STIFFNESS;
		this.stiffnessZ = DEFAULT_STIFFNESS;

		this.linDamping = 1;
		this.rotDamping = 1;
		this.linBounce = 0.5f;
		this.rotBounce = 0.0f;

		jointFrameOffset = new Matrix4d();
		jointFrameOffset.setIdentity();
	}

	// ------------------------------------------------------------------------------------------
	public float getStiffness(int index) {
		float stiffness = 0;

		switch (index) {
		case 0:
			stiffness = stiffnessX;
			break;
		case 1:
			stiffness = stiffnessY;
			break;
		case 2:
			stiffness = stiffnessZ;
			break;
		case 3:
			stiffness = stiffnessT;
			break;
		}

		return stiffness;
	}

	// ------------------------------------------------------------------------------------------
	public Generic6DofConstraint getJoint() {
		return (joint);
	}

	public void setJoint(Generic6DofConstraint j) {
		joint = j;
	}

	// ------------------------------------------------------------------------------------------
	/**
	 * Age the <code>FlexNode</code> using the given factor as a coefficient of the
	 * <code>Generic6DofConstraint</code> angular values. This method is used to
	 * straighten the FlexNode towards the growth direction
	 */
	public void ageJoint(double factor) {

		if (joint == null) {
			Library.println("WARNING: FlexNode.ageJoint(): joint is NULL");
			return;
		}

		// Now the joint does exist
		Matrix3d dtem = new Matrix3d();
		Matrix3d dRot = new Matrix3d();
		dRot.setIdentity();

		double angleX = joint.getAngle(0);
		double angleY = joint.getAngle(1);
		double angleZ = joint.getAngle(2);

		double rotX = angleX * factor;
		double rotY = angleY * factor;
		double rotZ = angleZ * factor;

		// dRot is Rx·Ry·Rz, so swapping these three steps gives a different rotation whenever two
		// or more angles are nonzero.
		dtem.rotX(rotX);
		dRot.mul(dtem);
		dtem.rotY(rotY);
		dRot.mul(dtem);
		dtem.rotZ(rotZ);
		dRot.mul(dtem);

		// Convert to 4 dimensions
		Matrix4d M4x = new Matrix4d();
		M4x.setIdentity();
		// Copies dRot into the rotation part with zero translation, so the offset adds rotation
		// only, about the joint point.
		M4x.set(dRot);

		// Accumulate the rotation into the bottom joint frame offset
		jointFrameOffset.mul(M4x);
	}

	// ------------------------------------------------------------------------------------------
	public Transform initBottomJointFrame() {

		Transform j = new Transform();
		j.setIdentity();

		j.origin.set(0.0f, 0.0f, -length / 2);

		return (j);
	}

	// ------------------------------------------------------------------------------------------
	/**
	 * Return the local frame for jbt as a Transform, including the aged offset.
	 */
	public Transform getBottomJointFrame() {
		Transform j = initBottomJointFrame();

		Matrix4f M4f = new Matrix4f();
		j.getMatrix(M4f);

		Matrix4d M4d = new Matrix4d(M4f);

		// This is used to change the bottom joint ref frame for the age scaling
		M4d.mul(jointFrameOffset);

		M4f.set(M4d);

		j.set(M4f);

		return (j);
	}

	// ------------------------------------------------------------------------------------------
	Vector3d getLengthVector() {
		// Runs along local z, from the bottom joint at -length/2 to the top joint at +length/2.
		return (new Vector3d(0, 0, length));
	}

	// ------------------------------------------------------------------------------------------
	/**
	 * Get the local frame for jtt (relative to <code>this</code>) as a Transform
	 */
	public Transform getTopJointFrame() {

		Transform j = new Transform();
		j.setIdentity();

		// Mirrors initBottomJointFrame on the other end; no offset applies here.
		j.origin.set(0.0f, 0.0f, length / 2);

		return (j);
	}

	// ------------------------------------------------------------------------------------------
	/**
	 * get the closest previous FlexNode (identified by predecessor)
	 */
	public FlexNode getPreviousFlexNode() {
		// Walks the predecessor chain and returns the nearest FlexNode, or null if the chain ends
		// first.
		Node pred = getPredecessor();
		while (pred != null) {
			if (pred instanceof FlexNode) {
				return ((FlexNode) pred);
			}
			pred = pred.getPredecessor();
		}
		return (null);
	}

	// ------------------------------------------------------------------------------------------
	// get axial parent FlexNode
	public FlexNode getParentFlexNode() {
		// A FlexNode among the predecessors wins; the axis parents are searched only when none is
		// found.
		FlexNode aFn = getPreviousFlexNode();

		if (aFn != null) {
			return (aFn);
		}

		// At each axis parent, tests the parent itself, then its predecessor chain, then moves one
		// axis parent up, returning null only after all are exhausted.
		Node parent = getAxisParent();
		while (parent != null) {

			if (parent instanceof FlexNode) {
				return ((FlexNode) parent);
			}

			Node pred = parent.getPredecessor();
			while (pred != null) {
				if (pred instanceof FlexNode) {
					return ((FlexNode) pred);
				}
				pred = pred.getPredecessor();
			}

			parent = parent.getAxisParent();
		}
		return (null);
	}

	// ------------------------------------------------------------------------------------------
	// ------------------------------------------------------------------------------------------
	// GENERATED
	// ------------------------------------------------------------------------------------------

	public static final NType $TYPE;

	public static final NType.Field mass$FIELD;
	public static final NType.Field stiffnessT$FIELD;
	public static final NType.Field stiffnessX$FIELD;
	public static final NType.Field stiffnessY$FIELD;
	public static final NType.Field stiffnessZ$FIELD;
	public static final NType.Field rotDamping$FIELD;
	public static final NType.Field linDamping$FIELD;
	public static final NType.Field linBounce$FIELD;
	public static final NType.Field rotBounce$FIELD;

	/**
	 * id selects the attribute; it must match the index passed in the static block and the case
	 * order in both switches.
	 */
	private static final class _Field extends NType.Field {
		private final int id;

		_Field(String name, int modifiers, Type type, Type componentType, int id) {
			super(FlexNode.$TYPE, name, modifiers, type, componentType);
			this.id = id;
		}

		@Override
		public void setFloat(Object o, float value) {
			switch (id) {
			case 0:
				((FlexNode) o).mass = value;
				return;
			case 1:
				((FlexNode) o).stiffnessT = value;
				return;
			case 2:
				((FlexNode) o).stiffnessX = value;
				return;
			case 3:
				((FlexNode) o).stiffnessY = value;
				return;
			case 4:
				((FlexNode) o).stiffnessZ = value;
				return;
			case 5:
				((FlexNode) o).rotDamping = value;
				return;
			case 6:
				((FlexNode) o).linDamping = value;
				return;
			case 7:
				((FlexNode) o).linBounce = value;
				return;
			case 8:
				((FlexNode) o).rotBounce = value;
				return;
			}
			// Ids outside 0 to 8 are handed to the superclass.
			super.setFloat(o, value);
		}

		@Override
		public float getFloat(Object o) {
			switch (id) {
			case 0:
				// Reads go through the getters while writes assign fields directly, so a getter
				// override changes reads but not writes.
				return ((FlexNode) o).getMass();
			case 1:
				return ((FlexNode) o).getStiffnessT();
			case 2:
				return ((FlexNode) o).getStiffnessX();
			case 3:
				return ((FlexNode) o).getStiffnessY();
			case 4:
				return ((FlexNode) o).getStiffnessZ();
			case 5:
				return ((FlexNode) o).getRotDamping();
			case 6:
				return ((FlexNode) o).getLinDamping();
			case 7:
				return ((FlexNode) o).getLinBounce();
			case 8:
				return ((FlexNode) o).getRotBounce();
			}
			return super.getFloat(o);
		}
	}

	@Override
	protected NType getNTypeImpl() {
		return $TYPE;
	}

	static {
		// The prototype is made with the no-argument constructor, so it carries the default mass
		// and stiffness values.
		$TYPE = new NType(new FlexNode());

		$TYPE.addManagedField(mass$FIELD = new _Field("mass",
				2097153, Type.FLOAT, null, 0));
		$TYPE.addManagedField(stiffnessT$FIELD = new _Field("stiffnessT",
				2097153, Type.FLOAT, null, 1));
		$TYPE.addManagedField(stiffnessX$FIELD = new _Field("stiffnessX",
				2097153, Type.FLOAT, null, 2));
		$TYPE.addManagedField(stiffnessY$FIELD = new _Field("stiffnessY",
				2097153, Type.FLOAT, null, 3));
		$TYPE.addManagedField(stiffnessZ$FIELD = new _Field("stiffnessZ",
				2097153, Type.FLOAT, null, 4));
		$TYPE.addManagedField(rotDamping$FIELD = new _Field("rotDamping",
				2097153, Type.FLOAT, null, 5));
		$TYPE.addManagedField(linDamping$FIELD = new _Field("linDamping",
				2097153, Type.FLOAT, null, 6));
		$TYPE.addManagedField(linBounce$FIELD = new _Field("linBounce",
				2097153, Type.FLOAT, null, 7));
		$TYPE.addManagedField(rotBounce$FIELD = new _Field("rotBounce",
				2097153, Type.FLOAT, null, 8));
		// Called after every managed field has been added.
		$TYPE.validate();
	}

	@Override
	protected Node newInstance() {
		// Returns a fresh default node and copies none of this node's state.
		return new FlexNode();
	}

	public float getMass() {
		return mass;
	}

	public void setMass(float mass) {
		this.mass = mass;
	}

	public float getStiffnessT() {
		return stiffnessT;
	}

	public void setStiffnessT(float stiffnessT) {
		this.stiffnessT = stiffnessT;
	}

	public float getStiffnessX() {
		return stiffnessX;
	}

	public void setStiffnessX(float stiffnessX) {
		this.stiffnessX = stiffnessX;
	}

	public float getStiffnessY() {
		return stiffnessY;
	}

	public void setStiffnessY(float stiffnessY) {
		this.stiffnessY = stiffnessY;
	}

	public float getStiffnessZ() {
		return stiffnessZ;
	}

	public void setStiffnessZ(float stiffnessZ) {
		this.stiffnessZ = stiffnessZ;
	}

	public float getRotDamping() {
		return rotDamping;
	}

	public void setRotDamping(float rotDamping) {
		this.rotDamping = rotDamping;
	}

	public float getLinDamping() {
		return linDamping;
	}

	public void setLinDamping(float linDamping) {
		this.linDamping = linDamping;
	}

	public float getLinBounce() {
		return linBounce;
	}

	public void setLinBounce(float linBounce) {
		this.linBounce = linBounce;
	}

	public float getRotBounce() {
		return rotBounce;
	}

	public void setRotBounce(float rotBounce) {
		this.rotBounce = rotBounce;
	}

}
