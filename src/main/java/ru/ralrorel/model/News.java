/*
 * A news item whose fields are filled by Gson through reflection, so the field names have to match
 * the reply's keys; it has no setters.
 */
package ru.ralrorel.model;

import java.io.Serializable;

/**
 * A news item, read with Gson from "news" of the ralrorel/news reply (keys: newsId, title, body,
 * url).
 */
public class News implements Serializable {
    private int newsId;
    private String title;
    private String body;
    private String url;

    public int getNewsId() {
        return newsId;
    }

    /**
     * True when there is a title or a body to show.
     */
    public boolean hasContent() {
        // Example: an empty title and a null body give false; either one non-empty gives true.
        return (title != null && title.length() > 0) || (body != null && body.length() > 0);
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /**
     * A link to the full text, or null.
     */
    public String getUrl() {
        return url;
    }
}
