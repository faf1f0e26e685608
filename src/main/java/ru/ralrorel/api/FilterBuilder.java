/*
 * Builds two text query parameters. buildFields yields a comma-separated list of field names, and
 * buildFilter yields a JSON array with one object that always sets cat_id to 98 and can add $in
 * clauses for brands, cards, services and fuels.
 */
package ru.ralrorel.api;

import java.util.Set;

public class FilterBuilder {

    private static final char DOT = '.';

    private static final char COMMA = ',';

    private static final String FILTER_BY_FIELD = "\"%s\":{\"$in\":[%s]}";

    /**
     * For list {2, 5} the result ends with _ex.fuel_currency,_ex.fuelx.2,_ex.fuelx.5. An empty
     * array leaves just the fixed fields, and negative bytes print with a minus sign.
     */
    public static String buildFields(byte[] list) {

        StringBuilder sb = new StringBuilder();
        sb.append("name").append(COMMA)
                .append("address").append(COMMA)
                .append("brand").append(COMMA)
                .append("_state").append(COMMA)
                .append("_rating").append(COMMA)
                .append("_comm_cnt").append(COMMA)
                .append("emphasis").append(COMMA)
                .append("_ex").append(DOT).append("fuels").append(COMMA)
                .append("_ex").append(DOT).append("fuel_cards").append(COMMA)
                .append("_ex").append(DOT).append("services").append(COMMA)
                .append("_ex").append(DOT).append("fuel_currency");

        for (int id : list) {
            sb.append(COMMA).append("_ex").append(DOT).append("fuelx").append(DOT).append(id);
        }

        return sb.toString();
    }

    /**
     * The three filter sets are read only when withFilter is true, and fuelIds only when withFuel
     * is true, so the unused ones may be null; an empty set adds nothing. With withFuel alone and
     * fuelIds {"1","2"}, the result is [{"cat_id":98,"_ex.fuels":{"$in":[1,2]}}].
     */
    public static String buildFilter(Set<String> fuelIds, Set<String> brands, Set<String> cards,
                                     Set<String> services, boolean withFilter, boolean withFuel) {
        final StringBuilder sb = new StringBuilder();
        sb.append("[{");
        sb.append("\"cat_id\":").append(98);
        if (withFilter) {
            if (brands.size() > 0) {
                sb.append(COMMA);
                sb.append(String.format(FILTER_BY_FIELD, "brand", encode(brands)));
            }

            if (cards.size() > 0) {
                sb.append(COMMA);
                sb.append(String.format(FILTER_BY_FIELD, "_ex.fuel_cards", encode(cards)));
            }

            if (services.size() > 0) {
                sb.append(COMMA);
                sb.append(String.format(FILTER_BY_FIELD, "_ex.services", encode(services)));
            }
        }

        if (withFuel) {
            if (fuelIds.size() > 0) {
                sb.append(COMMA);
                sb.append(String.format(FILTER_BY_FIELD, "_ex.fuels", encode(fuelIds)));
            }
        }
        sb.append("}]");

        return sb.toString();
    }

    /**
     * Joins the values with commas in the set's iteration order. Values are inserted verbatim, so
     * each must already be a valid JSON literal, such as a number or a quoted string.
     */
    private static String encode(final Set<String> params) {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (String param : params) {
            if (first) {
                first = false;
            } else {
                sb.append(COMMA);
            }

            sb.append(param);
        }

        return sb.toString();
    }
}
