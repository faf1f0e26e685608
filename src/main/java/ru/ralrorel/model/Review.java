/*
 * Comment subclass that adds a rating and a mutable list of reply comments.
 */
package ru.ralrorel.model;

import java.util.ArrayList;
import java.util.List;

/**
 * User review about {@link GasStation}
 */
public class Review extends Comment {
    private float rating;
    private List<Comment> response;

    public Review(String user, long date, float rating, String comment){
        // The superclass takes user, text and date, an order different from this constructor's.
        super(user, comment, date);
        this.rating = rating;
        response = new ArrayList<>();
    }
    public float getRating() {
        return rating;
    }
    public List<Comment> getResponse() {
        // Returns the live list, so changes made by callers show up here, as do those made through
        // addResponse.
        return response;
    }

    public void addResponse(Comment comment){
        response.add(comment);
    }

    @Override
    public String toString() {
        return this.getText();
    }
}
