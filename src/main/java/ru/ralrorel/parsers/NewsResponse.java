/*
 * Gson target for the news reply; callers must check getNews for null before they use it.
 */
package ru.ralrorel.parsers;

import ru.ralrorel.model.News;

/**
 * Reply of GET ralrorel/news: {"err":0,"news":{"newsId":3,"title":..,"body":..,"url":..}};
 * "news" is absent or null when there is nothing new.
 */
public class NewsResponse extends AbstractParser {

    private News news;

    public News getNews() {
        return news;
    }
}
