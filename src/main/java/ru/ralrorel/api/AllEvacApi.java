/*
 * Builds and reads the XML messages for a towing-order service. TowingRequest serializes to a
 * request element through XmlUtils, and TowingResponse maps a response element whose meta carries
 * an error code. init must run once before any request object is created, because
 * RequestMeta.newInstance calls checkInit and takes the app's version name from init. Url()
 * chooses the service base address and uses the ralrorel.server system property when it is set.
 * Dates in both the meta and the order data go through formatDate.
 */
package ru.ralrorel.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import ru.ralrorel.model.Mappable;
import ru.ralrorel.utils.XmlUtils;

public class AllEvacApi {

    private static final String TAG = "AllEvacApi";

    private static final String URL = "https://www.all-evak.ru/market/api/1.5/";
    public static final String TOWING_CALL_NUMBER = "8(800)333-04-52";

    private static final String ROOT_REQUEST = "request";
    private static final String ROOT_RESPONSE = "response";

    private static boolean DEBUG = false;
    private static boolean sInit = false;

    public static void enableDebugLogging(boolean flag) {
        DEBUG = flag;
    }

    /**
     * Marks the API as initialised and stores the package's versionName in the shared static
     * RequestMeta.DEVICE_VERSION. If the package lookup throws NameNotFoundException, the version
     * is sent as an empty string.
     */
    public static void init(Context context) {
        sInit = true;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            RequestMeta.DEVICE_VERSION = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            RequestMeta.DEVICE_VERSION = "";
        }
    }

    /**
     * Guards RequestMeta creation. TowingRequest builds its meta in a field initializer, so
     * constructing a TowingRequest before init throws this RuntimeException.
     */
    private static void checkInit() {
        if (!sInit) {
            throw new RuntimeException("init not called");
        }
    }

    /**
     * The property value is used as a prefix and the API path is appended to it, so a value ending
     * in a slash would produce a double slash.
     */
    public static String Url() {
        // The setting "ralrorel.server" points the towing API at the stand-ins' address.
        return System.getProperty("ralrorel.server") == null ? URL : System.getProperty("ralrorel.server") + "/market/api/1.5/";
    }

    /**
     * Common header of every request. The annotated instance fields are the XML children written
     * by Simple, while the static fields are shared values copied into each instance.
     */
    private static class RequestMeta {
        private static final String DEVICE_NAME = "android";
        private static final String UID = "YOUR_EVAC_UID";

        private static String DEVICE_VERSION;

        @org.simpleframework.xml.Element
        private String type;

        @org.simpleframework.xml.Element
        private String uid;

        @org.simpleframework.xml.Element
        private String device_name;

        @org.simpleframework.xml.Element
        private String device_version;

        @org.simpleframework.xml.Element
        private String date;

        private static RequestMeta newInstance(String type) {
            checkInit();
            RequestMeta res = new RequestMeta();
            res.type = type;
            res.date = formatDate(System.currentTimeMillis());
            res.uid = UID;
            res.device_name = DEVICE_NAME;
            res.device_version = DEVICE_VERSION;
            return res;
        }
    }

    /**
     * Header of every response: error_code is required and 0 means success, while error_message
     * may be absent and then stays null.
     */
    private static class ResponseMeta {
        private static final int RESPONSE_SUCCESS = 0;

        @org.simpleframework.xml.Element
        private int error_code;

        @org.simpleframework.xml.Element(required = false)
        private String error_message;

        private boolean isSuccess() {
            return error_code == RESPONSE_SUCCESS;
        }

        @Override
        public String toString() {
            return "ResponseMeta{" +
                    "error_code=" + error_code +
                    ", error_message='" + error_message + '\'' +
                    '}';
        }
    }

    public interface Response {
        boolean isSuccess();

        int responseCode();
    }

    @Root(name = ROOT_REQUEST)
    public static class TowingRequest {
        @org.simpleframework.xml.Element
        private RequestMeta meta = RequestMeta.newInstance("CreateOrder");

        @org.simpleframework.xml.Element
        private Data data = new Data();

        /**
         * With a null place, lat and lng keep their default 0.0 and are still written, because
         * they are required elements. A null address is left out. calendar must not be null,
         * because its time is read unconditionally.
         */
        public TowingRequest(String name, String phoneNumber, Mappable place, String address, String description, Calendar calendar) {
            data.client = new Data.Client();
            data.client.phone_number = phoneNumber;
            data.client.name = name;

            data.location = new Data.Location();
            if (place != null) {
                data.location.lat = place.getLat();
                data.location.lng = place.getLng();
            }
            if (address != null) {
                data.location.address = address;
            }

            data.description = description;
            data.date = formatDate(calendar.getTimeInMillis());
        }

        private static class Data {
            private static class Client {
                @org.simpleframework.xml.Element
                private String phone_number;

                @org.simpleframework.xml.Element(required = false)
                private String name;
            }

            private static class Location {
                @org.simpleframework.xml.Element
                private double lat;
                @org.simpleframework.xml.Element
                private double lng;

                @org.simpleframework.xml.Element(required = false)
                private String address;
            }

            @org.simpleframework.xml.Element
            private Client client;

            @org.simpleframework.xml.Element
            private Location location;

            @org.simpleframework.xml.Element
            private String date;

            @org.simpleframework.xml.Element
            private String description;
        }

        public String toXml() {
            return XmlUtils.toXml(this);
        }
    }

    @Root(name = ROOT_RESPONSE)
    public static class TowingResponse implements Response {
        private static class Data {
            @org.simpleframework.xml.Element
            private long id;

            @Override
            public String toString() {
                return "Data{" +
                        "id=" + id +
                        '}';
            }
        }

        @org.simpleframework.xml.Element
        private ResponseMeta meta;

        @org.simpleframework.xml.Element
        private Data data;

        @Override
        public boolean isSuccess() {
            return meta.isSuccess();
        }

        @Override
        public int responseCode() {
            return meta.error_code;
        }

        public long getId() {
            return data.id;
        }

        @Override
        public String toString() {
            return "TowingResponse{" +
                    "meta=" + meta +
                    ", data=" + data +
                    '}';
        }

        /**
         * Builds a successful response in memory with a fixed order id and no network call, and
         * logs a warning so that its use shows up in the log.
         */
        public static TowingResponse mockSuccessResponse() {
            Log.w(TAG, "TowingResponse mockSuccessResponse");
            TowingResponse res = new TowingResponse();
            res.meta = new ResponseMeta();
            res.meta.error_code = ResponseMeta.RESPONSE_SUCCESS;
            res.data = new Data();
            res.data.id = 24842;
            return res;
        }
    }

    /**
     * A new SimpleDateFormat is made on each call because instances are not thread-safe. It uses
     * the device's default time zone and locale, and with a four-digit year it always yields 19
     * characters of date and 24-hour time.
     */
    private static String formatDate(long date) {
        DateFormat format = new SimpleDateFormat(DATE_FORMAT);
        return format.format(new Date(date));
    }

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
}
