/*
 * Opens one configured store link in the app store the build targets. Amazon is reached through
 * the app id taken from the link, Galaxy Store through a resolved link, and otherwise Google Play,
 * with a web URL as fallback.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1616198290_486cfbcf22 {
    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String url = appContext.getResources().getString(R.string.Googleplay_1616198290_486cfbcf22_sublink);

        if (MarketLinks.isAmazon()) {
            String packageName = MarketLinks.extractId(url);
            // An empty id leaves nothing to open, so a short toast is shown instead.
            if (packageName.length() > 0) {
                MarketLinks.openLink(context,
                        "amzn://apps/" + packageName,
                        "http://www.amazon.com/gp/mas/dl/" + packageName);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isGalaxyStore()) {
            String link = MarketLinks.resolveLink(context, url);
            // If the resolved link is null or empty, nothing is opened and no message is shown.
            if (link != null && !link.equals("")) {
                // We don't have a fallback web URL in this case
                MarketLinks.openLink(context,
                        link,
                        link);
            }
        } else {
            // Open the market link, with a Google Play web link as fallback
            String marketUrl = "market://";
            String webUrl = "http://play.google.com/store/";

            if (url.startsWith("details?") || url.startsWith("developer?")) {
                webUrl = webUrl + "apps/";
            } else if (url.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/";
            }
            MarketLinks.openLink(context,
                    marketUrl + url,
                    webUrl + url);
        }
    }
}
