/*
 * Turns one review JSON object into a Review with its Comment replies, converting timestamps from
 * seconds to milliseconds.
 */
package ru.ralrorel.parsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ralrorel.model.Comment;
import ru.ralrorel.model.Review;

/**
 * Reads one review of GET poi/get/comments (asked with utime=1, so dates are unix seconds):
 * {"user":"..", "date":&lt;seconds&gt;, "rate":4, "msg":"..",
 *  "responses":[{"user":"..", "date":&lt;seconds&gt;, "msg":".."}, ...]}.
 * A review without "rate" gets -1, which hides the rating.
 */
public class ReviewParser {

    public ReviewParser() {
    }

    public Review parse(JSONObject json) throws JSONException {
        // "date" is required and is multiplied by 1000, e.g. 60 seconds become 60000 ms; a missing
        // date throws JSONException and fails the whole review.
        Review review = new Review(json.optString("user", ""), json.getLong("date") * 1000,
                (float) json.optDouble("rate", -1), json.optString("msg", ""));
        JSONArray responses = json.optJSONArray("responses");
        // A missing responses array gives a review with no replies.
        for (int i = 0; responses != null && i < responses.length(); i++) {
            JSONObject r = responses.getJSONObject(i);
            review.addResponse(new Comment(r.optString("user", ""), r.optString("msg", ""),
                    r.getLong("date") * 1000));
        }
        return review;
    }
}
