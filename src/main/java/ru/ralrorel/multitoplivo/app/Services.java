/*
 * Numeric service ids kept as short values.
 */
package ru.ralrorel.multitoplivo.app;

public interface Services {
	static final short REPAIR = 2;
	static final short CAFE = 9;
	static final short WC = 10;
}
