/*
 * An id and name pair for a fuel card, set once in the constructor, whose natural order is by name
 * without regard to case.
 */
package ru.ralrorel.model;

/**
 * A fuel card a station accepts. Server keys (get/fuelcards2 and preloaded_cards): "id", "name".
 */
public class Card implements Comparable<Card> {
    private int id;
    private String name;

    public Card(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Orders cards by name, ignoring case.
     */
    @Override
    public int compareTo(Card another) {
        // String.valueOf turns a null name into the text "null", so this never throws; a card with
        // a null name sorts between "Alpha" and "Omega".
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(another.name));
    }
}
