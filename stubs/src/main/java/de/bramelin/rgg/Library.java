/*
 * Stand-in for the plant-modelling platform's library of modelling functions: printing only.
 */
package de.bramelin.rgg;

public final class Library {

	private Library() {
	}

	public static void println(String text) {
		System.out.println(text);
	}
}
