/*
 * Holds the ad identifiers and the entry points for placing ads. In this code none of these entry
 * points loads or shows anything: startAdsInView returns null, and showFullScreenAd passes control
 * straight back to the caller's listener.
 */
package com.calroren.facemorphing;

import android.app.Activity;
import android.view.View;

public class AdsManager {

    static final int ADMOB_ID=1;

    static int useAds = ADMOB_ID;

    static String adMobPublisherID = "pub-0000000000000000";
    static String adMobBannerID = "ca-app-pub-0000000000000000/0000000000";
    static String adMobAppID = "ca-app-pub-0000000000000000~0000000000";
    static String adMobFullScreenID = "ca-app-pub-0000000000000000/0000000000";

    public static View startAdsInView(Activity activity){
        return null;
    }

    public static void checkGDPRDataUsage(Activity activity, View view){
    }

    public static void initOnStart(Activity activity, OnInitializationCompleteListener initListener){
    }


    public static void initFullScreenAd(Activity activity){
    }

    public static void showFullScreenAd(Activity activity, View.OnClickListener listener){
        // Calls the listener at once with a null view. Callers must pass a non-null listener and
        // must not rely on the view argument.
        listener.onClick(null);
    }

    public static abstract class OnInitializationCompleteListener{
        public abstract void onInitializationComplete();
    }

}
