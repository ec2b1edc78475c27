/*
 * Stand-in for the plant-modelling platform's cylinder node: its length and radius, nothing drawn.
 */
package de.bramelin.imp3d.objects;

import de.bramelin.graph.impl.Node;

public class Cylinder extends Node {

	protected float length;
	protected float radius;

	public Cylinder(float length, float radius) {
		this.length = length;
		this.radius = radius;
	}

	public float getLength() {
		return length;
	}

	public float getRadius() {
		return radius;
	}
}
