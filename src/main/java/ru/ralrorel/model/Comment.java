/*
 * Holds an author, a text and a date in milliseconds, set once in the constructor and only read
 * afterwards.
 */
package ru.ralrorel.model;

/**
 * A text by a user at a time: a reply to a review, and the base of {@link Review}.
 */
public class Comment {
    private String author;
    private String text;
    private long date;

    public Comment(String author, String text, long date) {
        this.author = author;
        this.text = text;
        this.date = date;
    }

    public String getAuthor() {
        return author;
    }

    public String getText() {
        return text;
    }

    /**
     * In milliseconds.
     */
    public long getDate() {
        return date;
    }
}
