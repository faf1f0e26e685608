/*
 * Gson target for the average fuel prices; each map value is an Avg holding the number from its
 * "avg" key, or 0 when that key is absent.
 */
package ru.ralrorel.parsers;

import java.util.Map;

/**
 * Reply of GET get/average/fuelprices: {"err":0,"obj":{"<fuelId>":{"avg":45.2}, ...}}.
 */
public class AvgPriceResponse extends AbstractParser {

    private Map<String, Avg> obj;

    /**
     * Average prices keyed by the fuel id as decimal text; null when the server has none.
     */
    public Map<String, Avg> getObj() {
        return obj;
    }

    public static class Avg {
        private double avg;

        public double getAvg() {
            return avg;
        }
    }
}
