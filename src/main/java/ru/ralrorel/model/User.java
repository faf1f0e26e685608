package ru.ralrorel.model;

/**
 * Пользователь системы
 */
public class User {

    /**
     * Минимальный рейтинг для того, чтобы у пользователя был доступ севершать какие-то действия
     * на любом удалении от объекта.
     */
    private static final int MIN_RATING_COULD_WRITE_WITHOUT_DISTANCE_LIMIT = 100;

    private String nickname;
    private int rating;
    private int reviewsCnt;
    private int pricesCnt;
    private int objectsCnt;
    private int favStation;

    private int authProvider;

    /**
     * Leaves every field at its default: null nickname and zero counters.
     */
    public User() {
    }

    /**
     * authProvider is not set here and stays 0.
     */
    public User(String nickname, int rating) {
        this.nickname = nickname;
        this.rating = rating;
        reviewsCnt = 0;
        pricesCnt = 0;
        objectsCnt = 0;
        favStation = 0;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getRating() {
        return rating;
    }

    public int getReviewsCnt() {
        return reviewsCnt;
    }

    public void setReviewsCnt(int reviewsCnt) {
        this.reviewsCnt = reviewsCnt;
    }

    public int getPricesCnt() {
        return pricesCnt;
    }

    public void setPricesCnt(int pricesCnt) {
        this.pricesCnt = pricesCnt;
    }

    public int getObjectsCnt() {
        return objectsCnt;
    }

    public void setObjectsCnt(int objectsCnt) {
        this.objectsCnt = objectsCnt;
    }

    public int getFavStation() {
        return favStation;
    }

    public void setFavStation(int favStation) {
        this.favStation = favStation;
    }

    public int getAuthProvider() {
        return authProvider;
    }

    public void setAuthProvider(int authProvider) {
        this.authProvider = authProvider;
    }

    /**
     * Проверка на то, что для пользователя нет ограничений по расстоянию.
     *
     * @return true, если для пользователя ограничений нет, false - в противном случае
     */
    public boolean couldWriteWithoutDistanceLimit() {
        // The comparison is strict: a rating of 100 is not enough, 101 is.
        return MIN_RATING_COULD_WRITE_WITHOUT_DISTANCE_LIMIT < rating;
    }

}
