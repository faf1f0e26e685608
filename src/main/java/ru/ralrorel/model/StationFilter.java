/*
 * Holds a named filter with a content string and an optional token that is set after construction.
 * Equality and hashing use only the name and the content, so filters that differ only in token
 * count as the same entry in hash-based collections.
 */
package ru.ralrorel.model;

/**
 * Класс Station-фильтра
 */
public class StationFilter {
    private String mName;
    private String mContent;
    private String mToken;

    public StationFilter(String name, String content) {
        mName = name;
        mContent = content;
    }

    public String getName() {
        return mName;
    }

    /**
     * The id comes from the name alone, so two filters with the same name but different content
     * share an id.
     */
    public int getId() {
        return mName.hashCode();
    }

    public String getContent() {
        return mContent;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    @Override
    public String toString() {
        return "StationFilter{" +
                "mName='" + mName + '\'' +
                ", mContent='" + mContent + '\'' +
                ", mToken='" + mToken + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StationFilter) {
            StationFilter another = (StationFilter) o;
            return mName.equals(another.getName())
                    && mContent.equals(another.getContent());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal filters hash alike; the token is
        // not included.
        return 31 * mName.hashCode() + mContent.hashCode();
    }
}
