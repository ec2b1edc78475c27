/*
 * The plug-in's start. The platform is not rebuilt here, so this does its part only: it builds a
 * small plant graph (a chain of FlexNodes, and a branch whose axis reaches its FlexNodes through a
 * plain Node), walks it with a PhysicsVisitor, steps the PhysicsModel, prints each segment's name,
 * position and joint angles, ages the joints, walks again and prints the aged positions.
 */
package uk.ac.calrolor.grophysics;

import de.bramelin.graph.Graph;
import de.bramelin.graph.GraphState;
import de.bramelin.graph.impl.Node;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3f;

public class PlantSimulation {

	public static void main(String[] args) {
		if (args.length != 3) {
			System.err.println("usage: segments steps ageingFactor");
			System.exit(2);
		}
		int segments = Integer.parseInt(args[0]);
		int steps = Integer.parseInt(args[1]);
		double factor = Double.parseDouble(args[2]);

		Node root = new Node();
		List<FlexNode> plant = new ArrayList<>();
		addChain(root, segments, 1.0f, 0.05f, plant);
		// The branch starts at the first segment's top and has half as many segments.
		Node branch = new Node();
		plant.get(0).addEdgeTo(branch, Node.BRANCH);
		addChain(branch, segments / 2, 0.5f, 0.03f, plant);

		PhysicsModel model = new PhysicsModel();
		PhysicsVisitor visitor = new PhysicsVisitor();
		visitor.setDebug(true);
		Matrix4d identity = new Matrix4d();
		identity.setIdentity();
		visitor.init(new GraphState(new Graph(root)), identity, model);
		visitor.walk();
		for (int i = 0; i < steps; i++) {
			model.step(1 / 60f);
		}
		for (FlexNode segment : plant) {
			MassObject m = model.getMassObject(segment);
			System.out.printf("%s position %s angles (%.4f, %.4f, %.4f)%n", m.getName(),
					m.body.getCenterOfMassPosition(new Vector3f()), segment.getJoint().getAngle(0),
					segment.getJoint().getAngle(1), segment.getJoint().getAngle(2));
			segment.ageJoint(factor);
		}
		visitor.walk();
		for (FlexNode segment : plant) {
			MassObject m = model.getMassObject(segment);
			System.out.printf("%s aged position %s%n", m.getName(), m.body.getCenterOfMassPosition(new Vector3f()));
		}
	}

	/** Joins count FlexNodes after start by successor edges, adding each to plant. */
	private static void addChain(Node start, int count, float length, float radius, List<FlexNode> plant) {
		Node last = start;
		for (int i = 0; i < count; i++) {
			FlexNode segment = new FlexNode(length, radius);
			last.addEdgeTo(segment, Node.SUCCESSOR);
			plant.add(segment);
			last = segment;
		}
	}
}
