package ru.ralrorel.model;

/**
 * A special offer of a station; only its storage names it so far.
 */
public class Special {
}
