/*
 * Stand-in for the plant-modelling platform's graph path: the nodes and edges walked so far.
 */
package de.bramelin.graph;

public class Path extends java.util.ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
