/*
 * Stand-in for the plant-modelling platform's reflected type: a named type constant.
 */
package de.bramelin.reflect;

public final class Type {

	public static final Type FLOAT = new Type("float");

	private final String name;

	private Type(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
