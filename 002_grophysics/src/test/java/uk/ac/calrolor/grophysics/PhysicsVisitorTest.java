/*
 * Runs PhysicsVisitor over a root followed by three FlexNodes joined by successor edges and checks
 * the effect on PhysicsModel. The first walk only queues a mass object per segment, and model.step
 * gives them bodies; later walks move the existing ones. Under gravity the chain bends from the
 * anchor, and after ageJoint a further walk realigns each body with its parent at the bent pose.
 */
package uk.ac.calrolor.grophysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bulletphysics.linearmath.Transform;

import de.bramelin.graph.Graph;
import de.bramelin.graph.GraphState;
import de.bramelin.graph.impl.Node;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class PhysicsVisitorTest {

    private final Node root = new Node();
    /**
     * JUnit Jupiter makes a new instance for each test method by default, so each test gets its
     * own graph, model and visitor.
     */
    private final FlexNode[] chain = {new FlexNode(), new FlexNode(), new FlexNode()};
    private final PhysicsModel model = new PhysicsModel();
    private final PhysicsVisitor visitor = new PhysicsVisitor();

    PhysicsVisitorTest() {
        Node last = root;
        for (FlexNode n : chain) {
            last.addEdgeTo(n, Node.SUCCESSOR);
            last = n;
        }
        Matrix4d identity = new Matrix4d();
        identity.setIdentity();
        visitor.init(new GraphState(new Graph(root)), identity, model);
    }

    private String walk() {
        return FlexNodeTest.printed(visitor::walk);
    }

    /** World position of a point given in the body's frame. */
    private Vector3f world(FlexNode n, Transform frame) {
        Vector3f p = new Vector3f(frame.origin);
        model.getMassObject(n).body.getWorldTransform(new Transform()).transform(p);
        return p;
    }

    @Test
    void walkQueuesNewSegmentsAndUpdatesInitialisedOnes() {
        visitor.setDebug(true);
        String first = walk();
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts each message, even
        // one that ends the output.
        assertEquals(3, first.split("New MassObject", -1).length - 1, first);
        assertNull(model.getMassObject(root));
        MassObject tip = model.getMassObject(chain[2]);
        assertSame(tip, model.getMassObject(chain[2]));
        // The walk only queues the segment; it has no body or joint until the next step.
        assertFalse(tip.isInitialised());
        assertNull(chain[2].getJoint());

        model.step(1 / 60f);
        assertTrue(tip.isInitialised());
        String second = walk();
        // Once initialised, the three segments are moved rather than queued again.
        assertEquals(3, second.split("Move MassObject", -1).length - 1, second);
        assertFalse(second.contains("New"));
    }

    @Test
    void anchoredChainBendsUnderGravityAndTakesItsAgedPose() {
        walk();
        for (int i = 0; i < 30; i++) {
            model.step(1 / 60f);
        }
        // After 30 steps of 1/60 s, gravity along -y has bent the chain so that the tip's top is
        // more than 0.2 below the anchor, while the first segment's bottom stays within 0.02 of
        // the origin.
        assertTrue(world(chain[2], new Transform(chain[2].getTopJointFrame())).y < -0.2f);
        assertTrue(world(chain[0], chain[0].getBottomJointFrame()).epsilonEquals(new Vector3f(), 0.02f));
        assertTrue(Math.abs(chain[1].getJoint().getAngle(0)) > 0.1);

        for (FlexNode n : chain) {
            // ageJoint(1) folds each joint's full angles into the bottom frame.
            n.ageJoint(1);
        }
        walk();
        for (int i = 1; i < chain.length; i++) {
            Vector3f top = world(chain[i - 1], chain[i - 1].getTopJointFrame());
            // After the walk re-attaches each body, the parent's top joint meets the child's
            // bottom joint.
            assertTrue(top.epsilonEquals(world(chain[i], chain[i].getBottomJointFrame()), 1e-4f));
            // The angles are recalculated because the walk has just placed the bodies; the bent
            // pose is now the rest pose, so the angle about x is near 0.
            chain[i].getJoint().calculateTransforms();
            assertEquals(0, chain[i].getJoint().getAngle(0), 1e-3);
        }
    }
}
