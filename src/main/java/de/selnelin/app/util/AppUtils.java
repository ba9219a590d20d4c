/*
 * Static helpers for an Android app: display formatting of durations, distances and counts; a
 * reused toast; Picasso image loading; reading and copying EXIF metadata; HTML in a WebView;
 * repeating upload and download alarms; SHA-1 hashing; and saving, estimating and
 * reverse-geocoding locations. Some methods build on each other: formatRouteDuration and
 * formatSeconds go through formatMillis, and sha1 goes through toHexString. isQuestionNearby reads
 * the coordinates that saveLastLocation writes to shared preferences. cacheGroup passes its route
 * to cacheRoute, which copies rows from the offline database session into the cache session. The
 * only mutable shared state is the single toast field.
 */
package de.selnelin.app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.service.AlarmReceiverDownload;
import de.selnelin.app.service.AlarmReceiverUpload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import brimebex.DaoSession;
import brimebex.Group;
import brimebex.Hotspot;
import brimebex.Question;
import brimebex.Route;
import brimebex.RouteToFeature;

/**
 * Holds only static members and is never instantiated by the code here.
 */
public final class AppUtils {

    /**
     * Both patterns print at most three or two fraction digits and drop trailing zeros, so 1500 m
     * becomes "1.5"; the decimal separator follows the default locale.
     */
    private static final DecimalFormat preciseFormat = new DecimalFormat("#.###");
    private static final DecimalFormat roundedFormat = new DecimalFormat("#.##");
    /**
     * One toast is shared by both showToast overloads, so a new message replaces the visible text
     * instead of queuing another toast.
     */
    private static Toast currentToast;

    /**
     * The label names the two parts of the formatted value. For example, 3600 seconds gives
     * "01:00\nStd:Min" and 90 seconds gives "01:30\nMin:Sek".
     */
    public static String formatRouteDuration(Route route) {
        String formatted = "";
        int seconds = route.getDuration();
        formatted += AppUtils.formatSeconds(seconds);
        formatted += "\n" + (seconds >= 60 * 60 ? "Std:Min" : "Min:Sek");
        return formatted;
    }

    public static void showToast(Context context, int resId) {
        // The toast is built from the application context because the static field outlives any
        // activity that calls this method.
        if (currentToast == null)
            currentToast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_LONG);
        else currentToast.setText(resId);
        currentToast.show();
    }

    public static void showToast(Context context, String text) {
        if (currentToast == null)
            currentToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
        else currentToast.setText(text);
        currentToast.show();
    }

    /**
     * A placeholder of zero or less means no error image is set, and a failed load leaves the view
     * as it is.
     */
    private static void loadImage(RequestCreator request, int placeholder, ImageView imageView) {
        if (placeholder > 0) {
            request.error(placeholder).into(imageView);
        } else request.into(imageView);
    }

    @Deprecated
    public static void loadImage(String uriString, ImageView imageView, int placeholder, Context context) {
        Picasso.with(context.getApplicationContext()).load(uriString).fit().centerCrop().error(placeholder).noFade().into(imageView);
    }

    @Deprecated
    public static void loadImage(Uri uri, ImageView imageView, int placeholder, Context context) {
        Picasso.with(context.getApplicationContext()).load(uri).fit().centerCrop().error(placeholder).noFade().into(imageView);
    }

    @Deprecated
    public static void loadImageWithCallback(Uri uri, ImageView imageView, int placeholder, Context context, CircleTransform.PaletteListener paletteListener) {
        RequestCreator request = Picasso.with(context.getApplicationContext()).load(uri).transform(new CircleTransform(paletteListener));
        loadImage(request, placeholder, imageView);
    }

    @Deprecated
    public static void invalidateImageCache(String uri, Context context) {
        Picasso.with(context.getApplicationContext()).invalidate(uri);
    }

    /**
     * The result is two fields, each padded to at least two digits. Below one hour they are
     * minutes and seconds, so 125000 ms gives minutes 2 and seconds 125 − 120 = 5, which prints as
     * "02:05".
     */
    public static String formatMillis(long milliSeconds) {
        String major = "" + TimeUnit.MILLISECONDS.toMinutes(milliSeconds);
        String minor = "" + (TimeUnit.MILLISECONDS.toSeconds(milliSeconds)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
        // from one hour on, show hours and minutes instead of minutes and seconds
        if (milliSeconds >= 3600000L) {
            // From one hour on, the fields are hours and leftover minutes. For 3900000 ms: hours
            // 1, minutes 65 − 60 = 5, giving "01:05".
            long hours = TimeUnit.MILLISECONDS.toHours(milliSeconds);
            long hoursInMinutes = TimeUnit.HOURS.toMinutes(hours);
            major = "" + hours;
            minor = "" + (TimeUnit.MILLISECONDS.toMinutes(milliSeconds) - hoursInMinutes);
        }
        return String.format("%s:%s",
                major.length() == 1 ? "0" + major : major,
                minor.length() == 1 ? "0" + minor : minor);
    }

    public static String formatSeconds(int seconds) {
        // The multiplication is done in int before the value is widened to long for formatMillis.
        int milliSeconds = seconds * 1000;
        return formatMillis(milliSeconds);
    }

    /**
     * Converts meters to kilometers. For example, 1234 with round gives "1.23", and without it
     * gives "1.234".
     */
    public static String formatDistance(int meter, boolean round) {
        DecimalFormat df = round ? roundedFormat : preciseFormat;
        double km = (meter * 1.0d) / 1000d;
        return df.format(km);
    }

    public static String formatPointCount(int points, Context context) {
        // Only exactly 1 takes the singular string; 0 and negative values use the plural.
        return "" + points + " " + (points == 1 ? context.getString(R.string.point) : context.getString(R.string.points));
    }

    public static String formatRouteCount(int routes, Context context) {
        return "" + routes + " " + (routes == 1 ? context.getString(R.string.route) : context.getString(R.string.routes));
    }

    public static String formatHotspotCount(int hotspots, Context context) {
        return "" + hotspots + " " + (hotspots == 1 ? context.getString(R.string.hotspot) : context.getString(R.string.hotspots));
    }

    /**
     * open the exif data of the file at the given uri
     */
    public static ExifInterface openExif(Uri uri) {
        return openExif(uri.getPath());
    }

    /**
     * open the exif data of the file at the given path
     */
    public static ExifInterface openExif(String path) {
        try {
            // A null path is replaced with an empty string before the constructor is called. Any
            // IOException is rethrown unchecked, so callers never handle a checked exception.
            if (path == null) path = "";
            return new ExifInterface(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * get image rotation stored in exif data
     */
    public static float getExifRotation(ExifInterface exif) {
        float rotate = 0f;
        // Tags are read with the normal orientation as the default. Mirrored or transposed
        // orientations, like a missing tag, fall through and leave the rotation at 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270f;
                break;
        }
        return rotate;
    }

    /**
     * copy geo localization, date and camera info and save it to the target
     */
    public static void copyExifAttributes(ExifInterface from, ExifInterface to) {
        // Tags missing from the source are skipped rather than cleared, so the target keeps its
        // own values for them.
        copyExifAttribute(ExifInterface.TAG_GPS_DATESTAMP, from, to);
        copyExifAttribute(ExifInterface.TAG_GPS_LATITUDE, from, to);
        copyExifAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, from, to);
        copyExifAttribute(ExifInterface.TAG_GPS_LONGITUDE, from, to);
        copyExifAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, from, to);
        copyExifAttribute(ExifInterface.TAG_GPS_ALTITUDE, from, to);
        copyExifAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, from, to);
        copyExifAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, from, to);
        copyExifAttribute(ExifInterface.TAG_DATETIME, from, to);
        copyExifAttribute(ExifInterface.TAG_IMAGE_LENGTH, from, to);
        copyExifAttribute(ExifInterface.TAG_IMAGE_WIDTH, from, to);
        copyExifAttribute(ExifInterface.TAG_MODEL, from, to);
        copyExifAttribute(ExifInterface.TAG_MAKE, from, to);
        copyExifAttribute(ExifInterface.TAG_FLASH, from, to);
        copyExifAttribute(ExifInterface.TAG_FOCAL_LENGTH, from, to);
        copyExifAttribute(ExifInterface.TAG_WHITE_BALANCE, from, to);
        try {
            // Nothing is written to the target file until this call; the setAttribute calls above
            // only change it in memory.
            to.saveAttributes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void copyExifAttribute(String key, ExifInterface from, ExifInterface to) {
        String value = from.getAttribute(key);
        if (value != null) {
            to.setAttribute(key, value);
        }
    }

    public static Drawable getDrawableCompat(int resourceId, Context context) {
        // Below API 21 the older single-argument overload is used, so the drawable is not resolved
        // against the context theme.
        return Build.VERSION.SDK_INT < 21 ? //Build.VERSION_CODES.LOLLIPOP
                context.getResources().getDrawable(resourceId) :
                context.getResources().getDrawable(resourceId, context.getTheme());
    }

    /**
     * The html must be non-null and non-empty after trimming, because its first and last
     * characters are read. At most one '?' is removed from each end before loading.
     */
    public static void loadHtml(WebView webView, String html) {
        html = html.trim();
        if (html.charAt(0) == '?') html = html.substring(1);
        if (html.charAt(html.length() - 1) == '?')
            html = html.substring(0, html.length() - 1);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Content is passed as UTF-8 data without caching, and the background is made transparent
        // so the surrounding view shows through.
        webView.loadData(html.trim(), "text/html; charset=utf-8", "utf-8");
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public static void scheduleUploadAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiverUpload.class);
        // The same request code and receiver always give a matching PendingIntent, so cancel
        // removes any alarm set by an earlier call and the schedule restarts from now.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        manager.cancel(pendingIntent);
        // The wall-clock RTC type does not wake the device. The first upload comes about 10
        // minutes from now, then roughly every 30 minutes, and the system may shift both times.
        manager.setInexactRepeating(
                AlarmManager.RTC,
                600000L + System.currentTimeMillis(),
                1800000L,
                pendingIntent);
        Logger.logVerbose("Upload alarm scheduled");
    }

    public static void scheduleDownloadAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiverDownload.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        manager.cancel(pendingIntent);
        // The first download comes about one hour from now, then roughly once a day, with the same
        // inexact timing as the upload alarm.
        manager.setInexactRepeating(
                AlarmManager.RTC,
                3600000L + System.currentTimeMillis(),
                86400000L,
                pendingIntent);
        Logger.logVerbose("Download alarm scheduled");
    }

    public static String sha1(String text) {
        String hash = null;
        try {
            // Create SHA-1 Hash
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count;
            // characters outside that charset become replacement bytes before hashing.
            digest.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = digest.digest();
            // The 20-byte digest becomes 40 lowercase hex characters.
            hash = AppUtils.toHexString(sha1hash);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return hash;
    }

    /**
     * Each byte yields two characters, high nibble first. The loop body runs twice because
     * two_halfs++ < 1 is true for 0 and false for 1. For byte 0xAF: 10 maps to 87 + 10 = 'a' and
     * 15 maps to 'f', giving "af".
     */
    private static String toHexString(byte[] buf) {
        StringBuilder result = new StringBuilder();
        for (byte b : buf) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                result.append((char) ((0 <= halfbyte) && (halfbyte <= 9) ? (48 + halfbyte) : ((97 - 10) + halfbyte)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return result.toString();
    }

    public static Location getLastSavedLocation() {
        // Coordinates are stored as strings, and an empty stored value falls back to fixed default
        // coordinates. A location is therefore always returned.
        String savedLat = Persistence.getSharedPreferences().getString(Persistence.PREFERENCE_LAST_LATITUDE, "");
        String savedLng = Persistence.getSharedPreferences().getString(Persistence.PREFERENCE_LAST_LONGITUDE, "");
        if (savedLat.isEmpty()) savedLat = "51.25984363";
        if (savedLng.isEmpty()) savedLng = "6.74084187";
        Location location = new Location("");
        location.setLatitude(Double.valueOf(savedLat));
        location.setLongitude(Double.valueOf(savedLng));
        return location;
    }

    public static void saveLastLocation(Location location) {
        if (location != null) {
            // Each coordinate is committed synchronously in its own edit. A null location leaves
            // both stored values unchanged.
            Persistence.getSharedPreferences().edit().putString(Persistence.PREFERENCE_LAST_LATITUDE, "" + location.getLatitude()).commit();
            Persistence.getSharedPreferences().edit().putString(Persistence.PREFERENCE_LAST_LONGITUDE, "" + location.getLongitude()).commit();
        }
    }

    public static boolean isQuestionNearby(Question question) {
        // Measures straight-line distance in meters from the saved location, not a live fix, and
        // compares it to the threshold inclusively.
        Location lastLocation = getLastSavedLocation();
        if (lastLocation != null) {
            Location questionLocation = new Location(""); // dummy
            questionLocation.setLatitude(question.getLat());
            questionLocation.setLongitude(question.getLon());
            if (lastLocation.distanceTo(questionLocation) <= AppGlobals.thresholdMeters)
                return true;
        }
        return false;
    }

    public static void cacheRoute(Context context, Route route) {
        if (route == null) return;
        DaoSession cacheSession = Database.getInstance(context).getCache();
        DaoSession offlineSession = Database.getInstance(context).getOffline();
        // The route row is written first, then its hotspots and questions, read from the offline
        // session by route id.
        cacheSession.getRouteDao().insertOrReplaceInTx(route);
        List<Hotspot> hotspots = offlineSession.getHotspotDao()._queryRoute_Hotspots(route.getId());
        cacheSession.getHotspotDao().insertOrReplaceInTx(hotspots);
        List<Question> questions = offlineSession.getQuestionDao()._queryRoute_Questions(route.getId());
        cacheSession.getQuestionDao().insertOrReplaceInTx(questions);
        List<RouteToFeature> features = offlineSession.getRouteToFeatureDao().queryRaw("WHERE route_id=?", route.getId().toString());
        for (RouteToFeature rtf : features) {
            // A route-to-feature row is copied only when Persistence.noRouteToFeature returns true
            // for that route and feature pair.
            if (Persistence.noRouteToFeature(route.getId(), rtf.getFeatureId()))
                cacheSession.getRouteToFeatureDao().insertOrReplaceInTx(rtf);
        }
        // The route is reloaded from the cache session and refreshed so the returned entity state
        // matches what was just stored.
        cacheSession.getRouteDao().load(route.getId()).refresh();
    }

    public static void cacheGroup(Context context, Group group) {
        if (group == null) return;
        DaoSession cacheSession = Database.getInstance(context).getCache();
        DaoSession offlineSession = Database.getInstance(context).getOffline();
        cacheSession.getGroupDao().insertOrReplaceInTx(group);
        // If the offline session has no route with this id, load returns null and cacheRoute
        // returns without caching anything.
        Route route = offlineSession.getRouteDao().load(group.getRouteId());
        cacheRoute(context, route);
    }

    public static Location getBestLastKnownLocation(Context context) {
        Location result = null;
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location gpsLocation = null;
        Location networkLocation = null;
        Location passiveLocation = null;
        // Providers missing on the device are skipped, so their candidates stay null.
        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (locationManager.getProvider(LocationManager.PASSIVE_PROVIDER) != null)
            passiveLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        // Picks the newer of the network and passive fixes, with ties going to network. Example:
        // network at time 100 and passive at 90 gives network.
        if (networkLocation != null && (passiveLocation == null || passiveLocation.getTime() <= networkLocation.getTime()))
            passiveLocation = networkLocation;
        // GPS wins unless the other candidate is strictly newer. With network at 100 and GPS at
        // 95, network is returned; on equal times, GPS is kept. The result is null when no
        // provider has a fix.
        if (gpsLocation == null || (passiveLocation != null && passiveLocation.getTime() > gpsLocation.getTime())) {
            result = passiveLocation;
        } else {
            result = gpsLocation;
        }
        return result;
    }

    public static final Address reverseGeocode(Context context, double lat, double lng, Double altitude) {
        Address address;
        try {
            Geocoder geocoder = new Geocoder(context, Locale.GERMAN);
            // At most three candidate addresses are requested, with German-language results.
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 3);
            address = null;
            // prefer the last address with postal code, locality and admin area set
            for (Address add : addresses) {
                if (add.getPostalCode() == null || add.getLocality() == null || add.getAdminArea() == null)
                    continue;
                address = add;
            }
            // When no candidate has all three fields, the first one is used; an empty list throws
            // here and takes the catch branch.
            if (address == null)
                address = addresses.get(0);
        } catch (Exception e) {
            // Any failure, including a missing geocoder backend or an empty result, yields a blank
            // address so the coordinates can still be attached.
            address = new Address(Locale.getDefault());
        }
        address.setLatitude(lat);
        address.setLongitude(lng);
        if (altitude != null) {
            Bundle extra = new Bundle();
            // The altitude is stored under the key "elevation" in a new bundle, which replaces any
            // extras the address already had.
            extra.putDouble("elevation", altitude);
            address.setExtras(extra);
        }
        return address;
    }
}
