/*
 * Integer codes for whether the user is still (0) or moving (1).
 */
package ru.ralrorel.multitoplivo.app;

public interface UserActivity {
	public static final int STILL = 0;
	public static final int MOVING = 1;
}
