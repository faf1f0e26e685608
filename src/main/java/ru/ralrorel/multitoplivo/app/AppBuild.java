/*
 * Integer codes for kinds of build; the values skip 2, so RELEASE is 3.
 */
package ru.ralrorel.multitoplivo.app;

public interface AppBuild {
	static final int DEBUG = 0;
	static final int BETA = 1;
	static final int RELEASE = 3;
}
