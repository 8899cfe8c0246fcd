package com.garrivia.masteranlovebirdngekekjuara;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links: which store the device uses, its link for the app, and opening a link.
 */
final class MarketLinks {

    private MarketLinks() {
    }

    /** True on Amazon devices, which use Amazon's app store. */
    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True on Samsung devices, which use the Galaxy Store. */
    static boolean isGalaxyStore() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package id of a Play sublink such as details?id=PKG&hl=en, or "" when it has none. */
    static String extractId(String url) {
        int query = url.indexOf('?');
        if (query < 0)
            return "";
        for (String param : url.substring(query + 1).split("&")) {
            if (param.startsWith("id="))
                return param.substring(3);
        }
        return "";
    }

    /** The Galaxy Store link for a Play sublink, or null when it has no id. */
    static String resolveLink(Context context, String url) {
        String id = extractId(url);
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : null;
    }

    /**
     * Views url, or fallbackUrl when no app takes url; when no app takes either, shows the toast
     * unable_to_open_market_link.
     */
    static void openLink(Context context, String url, String fallbackUrl) {
        if (!view(context, url) && !view(context, fallbackUrl))
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts an ACTION_VIEW of url; false when no app takes it. Starting and catching, rather
     * than asking the package manager first, needs no package visibility (Android 11 and later).
     */
    private static boolean view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Outside an activity there is no task to open the store in.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
