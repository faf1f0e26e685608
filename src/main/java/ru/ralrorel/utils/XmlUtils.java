/*
 * Serializes an object with a new Simple XML Persister on each call, logging only when the shared
 * static DEBUG flag is on.
 */
package ru.ralrorel.utils;

import android.util.Log;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import java.io.StringWriter;

/**
 * Writes Simple-XML annotated objects as XML text.
 */
public class XmlUtils {
    private static final String TAG = XmlUtils.class.getSimpleName();
    private static boolean DEBUG = false;

    public static void enableDebugLogging(boolean enable) {
        // Applies to every later call in the process, from any caller.
        DEBUG = enable;
    }

    /**
     * The object as XML, or null when it cannot be written.
     */
    public static String toXml(Object object) {
        Serializer serializer = new Persister();
        StringWriter writer = new StringWriter();
        try {
            serializer.write(object, writer);
        } catch (Exception e) {
            if (DEBUG) Log.e(TAG, "toXml", e);
            return null;
        }
        String xml = writer.toString();
        if (DEBUG) Log.v(TAG, "toXml " + xml);
        return xml;
    }
}
