/*
 * Holds a process-wide debug switch that any code may reassign at runtime.
 */
package ru.ralrorel.app;

public class RalroRel {
    public static boolean DEBUG = true;
}
