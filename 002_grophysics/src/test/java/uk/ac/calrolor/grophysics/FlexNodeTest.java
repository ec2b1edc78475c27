/*
 * Tests FlexNode on its own: stiffness read by index, the search for the parent FlexNode along
 * predecessors and axis parents, the managed float fields and the defaults of newInstance, the
 * joint frames at half the segment's length, and ageJoint with and without a joint. rotXYZ,
 * printed and assertFrame are shared helpers, and PhysicsVisitorTest reuses printed to capture
 * debug output.
 */
package uk.ac.calrolor.grophysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bulletphysics.collision.shapes.SphereShape;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.Generic6DofConstraint;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;

import de.bramelin.graph.impl.Node;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class FlexNodeTest {

    /**
     * r.mul(t) sets r to r*t, so the result is Rx*Ry*Rz, which turns a vector about z first, then
     * y, then x.
     */
    static Matrix3f rotXYZ(float x, float y, float z) {
        Matrix3f r = new Matrix3f(), t = new Matrix3f();
        r.rotX(x);
        t.rotY(y);
        r.mul(t);
        t.rotZ(z);
        r.mul(t);
        return r;
    }

    /** What the action prints to standard output. */
    static String printed(Runnable action) {
        // The real stream is kept so that the finally block restores it even when the action
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    static void assertFrame(Vector3f origin, Matrix3f basis, Transform frame) {
        // Each component of the origin and basis may differ by up to 1e-5.
        assertTrue(origin.epsilonEquals(frame.origin, 1e-5f), "origin " + frame.origin);
        assertTrue(basis.epsilonEquals(frame.basis, 1e-5f), "basis " + frame.basis);
    }

    @Test
    void stiffnessByIndexWithDefaults() {
        FlexNode n = new FlexNode(2, 0.1f);
        for (int i = 0; i < 4; i++) {
            // Each of the four stiffnesses defaults to 0.5.
            assertEquals(0.5f, n.getStiffness(i));
        }
        n.stiffnessX = 1;
        n.stiffnessY = 2;
        n.stiffnessZ = 3;
        n.stiffnessT = 4;
        for (int i = 0; i < 4; i++) {
            // Indexes 0 to 3 read X, Y, Z and T in that order.
            assertEquals(i + 1, n.getStiffness(i));
        }
        // An index outside 0 to 3 gives 0 rather than an exception.
        assertEquals(0, n.getStiffness(4));
        assertEquals(0, n.getStiffness(-1));
    }

    @Test
    void parentFoundAlongPredecessorsThenAxisParents() {
        FlexNode a = new FlexNode(), b = new FlexNode(), c = new FlexNode(), d = new FlexNode();
        Node plain = new Node(), branch = new Node(), p = new Node(), q = new Node();
        new Node().addEdgeTo(a, Node.SUCCESSOR);
        // a's only predecessor is a plain root, and a has no axis parent, so no parent is found.
        assertNull(a.getParentFlexNode());
        a.addEdgeTo(plain, Node.SUCCESSOR);
        plain.addEdgeTo(b, Node.SUCCESSOR);
        assertSame(a, b.getPreviousFlexNode());
        // The plain node between a and b is skipped on the way back along predecessors.
        assertSame(a, b.getParentFlexNode());
        // c's axis holds no FlexNode: its axis parent is a itself
        a.addEdgeTo(branch, Node.BRANCH);
        branch.addEdgeTo(c, Node.SUCCESSOR);
        assertNull(c.getPreviousFlexNode());
        assertSame(a, c.getParentFlexNode());
        // d's axis parent q is a plain node whose predecessors reach b
        b.addEdgeTo(p, Node.SUCCESSOR);
        p.addEdgeTo(q, Node.BRANCH);
        q.addEdgeTo(d, Node.SUCCESSOR);
        assertSame(b, d.getParentFlexNode());
        // e's axis parent r holds no FlexNode on its own axis, so the search moves on to r's axis parent a
        FlexNode e = new FlexNode();
        Node r = new Node(), s = new Node();
        a.addEdgeTo(r, Node.BRANCH);
        r.addEdgeTo(s, Node.BRANCH);
        s.addEdgeTo(e, Node.SUCCESSOR);
        assertSame(a, e.getParentFlexNode());
    }

    @Test
    void managedFieldsReadAndWriteEachAttribute() {
        FlexNode n = new FlexNode();
        // Each field gets a distinct value, i+10, so a field wired to the wrong attribute shows up
        // as a mismatch on both the direct read and getFloat.
        Node.NType.Field[] fields = {FlexNode.mass$FIELD, FlexNode.stiffnessT$FIELD, FlexNode.stiffnessX$FIELD,
                FlexNode.stiffnessY$FIELD, FlexNode.stiffnessZ$FIELD, FlexNode.rotDamping$FIELD,
                FlexNode.linDamping$FIELD, FlexNode.linBounce$FIELD, FlexNode.rotBounce$FIELD};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setFloat(n, i + 10);
        }
        float[] read = {n.mass, n.stiffnessT, n.stiffnessX, n.stiffnessY, n.stiffnessZ, n.rotDamping,
                n.linDamping, n.linBounce, n.rotBounce};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(i + 10, read[i]);
            assertEquals(i + 10, fields[i].getFloat(n));
        }
        // newInstance ignores the values set on n and returns a node with the default mass,
        // stiffness and length 1.
        FlexNode fresh = (FlexNode) n.newInstance();
        assertEquals(FlexNode.DEFAULT_MASS, fresh.mass);
        assertEquals(0.5f, fresh.stiffnessT);
        assertEquals(1, fresh.getLength());
    }

    @Test
    void jointFramesAtHalfLength() {
        // For length 2, both frames sit 1 (half the length) from the centre along local z, with no
        // rotation.
        FlexNode n = new FlexNode(2, 0.1f);
        Matrix3f identity = new Matrix3f();
        identity.setIdentity();
        assertFrame(new Vector3f(0, 0, -1), identity, n.getBottomJointFrame());
        assertFrame(new Vector3f(0, 0, 1), identity, n.getTopJointFrame());
    }

    @Test
    void ageJointWithoutJointWarnsAndChangesNothing() {
        FlexNode n = new FlexNode(2, 0.1f);
        Transform before = n.getBottomJointFrame();
        // Without a joint, ageJoint only prints the warning and leaves the bottom frame as it was.
        assertTrue(printed(() -> n.ageJoint(1)).contains("WARNING: FlexNode.ageJoint(): joint is NULL"));
        assertFrame(before.origin, before.basis, n.getBottomJointFrame());
    }

    @Test
    void ageJointFoldsScaledAnglesIntoBottomFrame() {
        // Both bodies have mass 0, and only b is rotated, so with identity frames the joint's
        // angles come from b's rotation alone; calculateTransforms fills the angles getAngle
        // returns.
        RigidBody a = new RigidBody(0, new DefaultMotionState(), new SphereShape(0));
        Transform bent = new Transform();
        bent.setIdentity();
        bent.basis.set(rotXYZ(0.3f, -0.2f, 0.4f));
        RigidBody b = new RigidBody(0, new DefaultMotionState(bent), new SphereShape(0));
        FlexNode n = new FlexNode(2, 0.1f);
        Transform identity = new Transform();
        identity.setIdentity();
        Generic6DofConstraint joint = new Generic6DofConstraint(a, b, identity, identity, true);
        joint.calculateTransforms();
        n.setJoint(joint);

        // Nothing moves the bodies or recalculates the joint between these calls, so both read the
        // same angles; each call folds in half of them.
        n.ageJoint(0.5);
        n.ageJoint(0.5);
        Matrix3f half = rotXYZ(joint.getAngle(0) / 2, joint.getAngle(1) / 2, joint.getAngle(2) / 2);
        Matrix3f twice = new Matrix3f();
        twice.mul(half, half);
        // Two half steps compose as half*half on the bottom basis, the origin stays at -1, and the
        // top frame keeps its identity basis.
        assertFrame(new Vector3f(0, 0, -1), twice, n.getBottomJointFrame());
        assertFrame(new Vector3f(0, 0, 1), identity.basis, n.getTopJointFrame());
    }
}
