/*
 * Gson target for the ad reply; obj stays null when the reply has no "obj".
 */
package ru.ralrorel.parsers;

import ru.ralrorel.model.Ad;

/**
 * Reply of GET ralrorel/ads: {"err":0,"obj":{Ad}}, the Ad's keys being its field names (adsId,
 * image, url, bgcolor, delay, lifetime).
 */
public class AdResponse extends AbstractParser {

    private Ad obj;

    public Ad getObj() {
        return obj;
    }
}
