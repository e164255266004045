/*
 * Collection of UI and network helpers. They read device flags and colors from resources, format
 * program times, parse URLs, and check for a connection and for real internet reachability. Others
 * convert dp to pixels, place tinted or sized icons on TextViews, and load channel logos with
 * Glide behind a letter placeholder. Sizes and colors used for logos are read once and kept in
 * static fields, with -1 meaning not yet read.
 */
package com.pa.solvavia.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.a_2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pa.solvavia.R;
import com.pa.solvavia.data.Channel;
import com.pa.solvavia.data.reader.epg.model.Program;
import com.pa.solvavia.ui.components.DrawableTextViewTarget;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class ConnectivityChecker {
    /**
     * -1 marks a color not yet read; since -1 is also the int for opaque white, a white resource
     * color would be read again on each call.
     */
    private static int notSelectedColor = -1;
    private static int letterSizeDp = 30;
    private static int logoSizePx = -1;
    private static int letterSizePx = -1;
    private static HashMap<Character, a_2> letterDrawableCache = new HashMap<>();

    public static boolean isSmallDevice(Context context) {
        return context.getResources().getBoolean(R.bool.deviceSizeSmall);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static String formatTimeRange(Program program) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("h:mm a");
        // Example: a program from 21:05 to 22:30 shows as "9:05 PM - 10:30 PM".
        return program.getStartDateTime().toString(dtf) + " - " + program.getEndDateTime().toString(dtf);
    }

    /**
     * Returns null for null, empty or malformed input instead of throwing.
     */
    public static URL toUrl(String url) {
        URL newUrl = null;
        if (url != null && !url.equals("")) {
           try {
                newUrl = new URL(url);
            } catch (Exception e) {
                // Do nothing
           }
        }

        return newUrl;
    }

    private static boolean hasNetworkConnection(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Counts any active network, whether or not it can reach the internet.
            return connectivityManager.getActiveNetworkInfo() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Makes a blocking request of up to 5 s to connect plus 5 s to read, so it must be called off
     * the main thread, where Android rejects network access.
     */
    public static boolean hasInternetAccess(Context context) {
        boolean hasInternetAccess = false;
        if (hasNetworkConnection(context)) {
            // Stays true when the check request itself fails
            hasInternetAccess = true;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection)(new URL("https://platform.streamhost.example/generate_204").openConnection());
                urlConnection.setRequestProperty("User-Agent", "Android");
                // With redirects off, a captive portal that answers with a redirect produces a
                // non-204 code and so false.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestProperty("Connection", "close");
                urlConnection.setConnectTimeout(5000);
                urlConnection.setUseCaches(false);
                urlConnection.setReadTimeout(5000);
                // Only an exact 204 No Content counts; a 200 page means something in between
                // answered.
                hasInternetAccess = urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;
            } catch (IOException e) {
                // Do nothing
            }
        }

        return hasInternetAccess;
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Truncates toward zero: 24 dp at density 2.75 gives 66 px, and 30 dp at 1.5 gives 45 px.
        return (int) (displayMetrics.density * dp);
    }

    public static void setLeftIcon(Context context, int drawableResourceId, TextView view) {
        Drawable drawable = context.getResources().getDrawable(drawableResourceId, context.getTheme());
        // mutate gives this drawable its own state, so the accent tint does not spread to other
        // uses of the same resource.
        drawable.mutate().setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        // setCompoundDrawables draws with these bounds, so they must be set first; here they are
        // 24 dp square.
        drawable.setBounds(0, 0, dpToPx(context, 24), dpToPx(context, 24));
        view.setCompoundDrawables(drawable, null, null, null);
        // This padding is in raw pixels, not dp.
        view.setCompoundDrawablePadding(10);
    }

    public static void setSmallFavoriteIcon(Context context, TextView view) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_favorite, context.getTheme());
        drawable.setBounds(0, 0, dpToPx(context, 18), dpToPx(context, 18));
        view.setCompoundDrawables(drawable, null, null, null);
        view.setPadding(dpToPx(context, 5), 0, 0, 0);
    }

    /**
     * Same 18 dp icon as setSmallFavoriteIcon, but pads 70 dp on both sides instead of 5 dp on the
     * left.
     */
    public static void setLargeFavoriteIcon(Context context, TextView view) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_favorite, context.getTheme());
        drawable.setBounds(0, 0, dpToPx(context, 18), dpToPx(context, 18));
        view.setCompoundDrawables(drawable, null, null, null);
        view.setPadding(dpToPx(context, 70), 0, dpToPx(context, 70), 0);
    }

    public static void clearDrawables(Context context, TextView view) {
        // Restores the 10 dp left padding and removes any icon, undoing the favorite setters.
        view.setPadding(dpToPx(context, 10), 0, 0, 0);
        view.setCompoundDrawables(null, null, null, null);
    }

    public static void loadChannelLogo(Context context, Channel channel, TextView view) {
        // Sizes are computed on first use and then reused, which assumes the screen density does
        // not change.
        if (logoSizePx == -1)
            logoSizePx = dpToPx(context, 30);
        // Channels with an empty display name get '?'.
        char firstChar = channel.getDisplayName().length() > 0 ? channel.getDisplayName().charAt(0) : '?';
        a_2 placeholder = letterDrawableCache.get(firstChar);
        if(placeholder == null)
        {
            if (letterSizePx == -1)
                letterSizePx = dpToPx(context, letterSizeDp);
            if (notSelectedColor == -1) {
                notSelectedColor = ContextCompat.getColor(context, R.color.channel_item_not_selected);
            }
            placeholder = a_2.a().c().a().b().a(notSelectedColor).d().a(Character.toString(firstChar), ContextCompat.getColor(context, R.color.colorLogoTextDrawable));
            placeholder.setBounds(0, 0, letterSizePx, letterSizePx);
        }
        // Scaled to logoSizePx square, cached on disk, and drawn into the TextView through
        // DrawableTextViewTarget in place of the placeholder.
        Glide.with(context)
            .load(channel.logoUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .fitCenter()
            .dontAnimate()
            .override(logoSizePx, logoSizePx)
            .placeholder(placeholder)
            .into(new DrawableTextViewTarget(view));
    }
    
    /**
     * Any failure, including a null channelName, is swallowed and leaves the view untouched.
     */
    public static void loadLogoOrPlaceholder(Context context, ImageView imageView, String logoUrl, String channelName) {
        try {
            char firstChar = channelName.length() > 0 ? channelName.charAt(0) : '?';
            a_2 placeholder = a_2.a().c().a().d().a(String.valueOf(firstChar), ContextCompat.getColor(context, R.color.colorLogoTextDrawable));

            String url = logoUrl;
            if (url == null || url.equals(""))
                url = "https://logos.streamhost.example/channel/".concat(channelName);

            Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .placeholder(placeholder)
                .into(imageView);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public static boolean isValidUrl(String url) {
        // Uses the same parsing as toUrl, so null and empty input give false.
        return toUrl(url) != null;
    }
}
