/*
 * Contract for a list that takes display entries and their stored values.
 */
package ru.ralrorel.multitoplivo.views;

public interface MultiSelectList {
	
	void setEntries(CharSequence[] entries);
	
	void setEntryValues(CharSequence[] entryValues);
}
