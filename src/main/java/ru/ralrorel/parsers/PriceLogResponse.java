/*
 * Gson target for a station's price history; getList covers a missing list, and PriceLog orders
 * entries by date.
 */
package ru.ralrorel.parsers;

/**
 * Reply of GET fuel/pricelog/{poiId}: {"err":0,"list":[{"date":<millis>,"userName":..,
 * "value":45.3}, ...]}; a value of 0 or less means the fuel was reported missing.
 */
public class PriceLogResponse extends AbstractParser {

    private PriceLog[] list;

    /**
     * Never null: a reply without a list gives an empty array.
     */
    public PriceLog[] getList() {
        // When the list is absent, a new empty array is made on each call.
        return list != null ? list : new PriceLog[0];
    }

    /**
     * One price set by a user. Sorts newest first.
     */
    public static class PriceLog implements Comparable<PriceLog> {
        private long date;
        private String userName;
        private float value;

        public long getDate() {
            return date;
        }

        public String getUserName() {
            return userName;
        }

        public float getValue() {
            return value;
        }

        @Override
        public int compareTo(PriceLog another) {
            // The arguments are swapped to get descending order: a date of 200 against another of
            // 100 gives Long.compare(100, 200) = -1, so 200 comes first.
            return Long.compare(another.date, date);
        }
    }
}
