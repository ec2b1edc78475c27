/*
 * Stand-in for the plant-modelling platform's graph node, which no registry serves: the members
 * that 002_grophysics calls, and one plain way to join nodes by successor or branch edges.
 */
package de.bramelin.graph.impl;

import java.util.ArrayList;
import java.util.List;

public class Node {

	/** Edge kinds; a graph's tree pattern is a mask of them. */
	public static final int SUCCESSOR = 1;
	public static final int BRANCH = 2;

	/** An edge from source to target of one kind. */
	public static final class Edge {
		public final Node source;
		public final Node target;
		public final int kind;

		Edge(Node source, Node target, int kind) {
			this.source = source;
			this.target = target;
			this.kind = kind;
		}
	}

	/** The node type: the fields the type manages. */
	public static class NType {

		/** A managed field of a node type; its subclasses read and write its value. */
		public static class Field {
			private final NType declaringType;
			private final String name;

			public Field(NType declaringType, String name, int modifiers, de.bramelin.reflect.Type type,
					de.bramelin.reflect.Type componentType) {
				this.declaringType = declaringType;
				this.name = name;
			}

			public void setFloat(Object o, float value) {
				throw new UnsupportedOperationException("no float field " + name);
			}

			public float getFloat(Object o) {
				throw new UnsupportedOperationException("no float field " + name);
			}
		}

		private final List<Field> managedFields = new ArrayList<>();

		public NType(Node prototype) {
		}

		public void addManagedField(Field field) {
			managedFields.add(field);
		}

		/** Checks that each managed field was made for this type. */
		public void validate() {
			for (Field f : managedFields) {
				if (f.declaringType != this) {
					throw new IllegalStateException("field " + f.name + " belongs to another type");
				}
			}
		}
	}

	public static final NType $TYPE = new NType(new Node());

	private Edge incoming;
	private final List<Edge> outgoing = new ArrayList<>();

	/** Joins this node to target by an edge of the given kind; a node has one incoming edge. */
	public void addEdgeTo(Node target, int kind) {
		Edge e = new Edge(this, target, kind);
		outgoing.add(e);
		target.incoming = e;
	}

	public List<Edge> getOutgoingEdges() {
		return outgoing;
	}

	/** The source of this node's incoming successor edge, or null. */
	public Node getPredecessor() {
		return (incoming != null && incoming.kind == SUCCESSOR) ? incoming.source : null;
	}

	/** The source of the branch edge that starts this node's axis, or null. */
	public Node getAxisParent() {
		Node first = this;
		for (Node p = getPredecessor(); p != null; p = p.getPredecessor()) {
			first = p;
		}
		return (first.incoming != null && first.incoming.kind == BRANCH) ? first.incoming.source : null;
	}

	protected Node newInstance() {
		return new Node();
	}

	protected NType getNTypeImpl() {
		return $TYPE;
	}
}
