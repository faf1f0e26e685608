/*
 * Gson target for the signed-in user's profile. Each nested object or array stays null when its
 * key is missing, so callers check before reading.
 */
package ru.ralrorel.parsers;

/**
 * Reply of GET user/me: {"err":0,"user":{"name":..,"rating":12,"cnt":{"comments":1,
 * "fuel_prices":2,"new_objs":0},"favObjs":["<stationId>", ...]}}.
 */
public class UserResponse extends AbstractParser {

    private Info user;

    public Info getUser() {
        return user;
    }

    public static class Info {
        private String name;
        private int rating;
        private Stat cnt;
        /**
         * Ids of the user's favourite stations, as text.
         */
        private String[] favObjs;

        public String getName() {
            return name;
        }

        public int getRating() {
            return rating;
        }

        public Stat getCnt() {
            return cnt;
        }

        public String[] getFavObjs() {
            return favObjs;
        }
    }

    /**
     * How many reviews, prices and new stations the user has sent.
     */
    public static class Stat {
        private int comments;
        /**
         * The field names copy the JSON keys because Gson maps fields by name, with no annotations
         * here; the getters keep the underscores.
         */
        private int fuel_prices;
        private int new_objs;

        public int getComments() {
            return comments;
        }

        public int getFuel_prices() {
            return fuel_prices;
        }

        public int getNew_objs() {
            return new_objs;
        }
    }
}
