/*
 * Builds intents that open a route to a Mappable destination in Google Maps, Yandex Navigator or
 * Waze, and hasPackage lets a caller check that an intent resolves to some installed activity
 * before starting it. The public builders always pass a null start, so no start point is set in
 * the URL or extras.
 */
package ru.ralrorel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import ru.ralrorel.model.Mappable;

public class NaviUtils {

    public static boolean hasPackage(Context ctx, Intent intent) {
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        // A null or empty result means no installed activity handles the intent.
        return list != null && list.size() > 0;
    }

    public static Intent googleIntent(Mappable dest) {
        return googleIntent(null, dest);
    }

    private static Intent googleIntent(Mappable start, Mappable dest) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://maps.google.com/maps?saddr=");
        // With no start, saddr stays empty, e.g. "saddr=&daddr=55.75,37.61".
        if (start != null) {
            sb.append(start.getLat()).append(',').append(start.getLng());
        }
        sb.append("&daddr=");
        sb.append(dest.getLat()).append(',').append(dest.getLng());
        return new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(sb.toString()));
    }

    public static Intent yandexIntent(Mappable dest) {
        return yandexIntent(null, dest);
    }

    private static Intent yandexIntent(Mappable start, Mappable dest) {
        Intent intent = new Intent(
                "ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        // Setting the package restricts resolution to that one app, so the intent only resolves
        // when that app is installed.
        intent.setPackage("ru.yandex.yandexnavi");
        if (start != null) {
            intent.putExtra("lat_from", start.getLat());
            intent.putExtra("lon_from", start.getLng());
        }
        intent.putExtra("lat_to", dest.getLat());
        intent.putExtra("lon_to", dest.getLng());
        return intent;
    }

    public static Intent wazeIntent(Mappable dest) {
        // Locale.US keeps the decimal separator a dot regardless of the device locale
        String uri = String.format(Locale.US, "waze://?ll=%f,%f", dest.getLat(), dest.getLng());
        return new Intent(
                Intent.ACTION_VIEW, Uri.parse(uri)
        );
    }
}
