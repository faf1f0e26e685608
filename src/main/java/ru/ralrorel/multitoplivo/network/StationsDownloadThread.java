/*
 * Pipeline thread for JSON station downloads, using the default zero delay.
 */
package ru.ralrorel.multitoplivo.network;

import org.json.JSONObject;

public class StationsDownloadThread extends PipelineThread<JSONObject> {
}
