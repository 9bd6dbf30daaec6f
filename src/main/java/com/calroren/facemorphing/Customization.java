/*
 * Chooses a store link scheme from CUR_MARKET and writes the store links for the app and the pro
 * app into the static appMarketAddress and appProMarketAddress fields. Constructing a
 * Customization runs a switch that creates one inner Market subclass. Each subclass constructor
 * first runs Market's constructor, which sets both links to null, and then sets the links for its
 * own store. Both links stay null until a Customization is constructed, and NO_MARKET leaves them
 * null.
 */
package com.calroren.facemorphing;

class Customization {
    static enum Markets {GOOGLE_PLAY, SAMSUNG_APPS, AMAZON, SLIDE_ME, ANDROID_PIT, NO_MARKET}

    /**
     * Debug builds pick NO_MARKET, so no store links are set, and release builds pick GOOGLE_PLAY.
     * BuildConfig.DEBUG is false here, so the result is GOOGLE_PLAY.
     */
    public static Markets CUR_MARKET = BuildConfig.DEBUG ? Markets.NO_MARKET : Markets.GOOGLE_PLAY;

    public static String SUPPORT_MAIL = "support@mail.example";

    public static String PACKAGE_ID = "com.calroren.facemorphing_hd";
    public static String PACKAGE_ID_PRO = "com.calroren.facemorphing_hd";

    public static String GOOGLE_PUBLISHER = "Sample Publisher";
    public static String SAMSUNG_SELLER_ID = "SAMSUNG_SELLER_ID";
    public static String SLIDE_ME_PUBLISHER = "Sample Publisher";

    public static String appMarketAddress = null;
    public static String appProMarketAddress = null;

    public Customization() {
        switch (CUR_MARKET) {
            case GOOGLE_PLAY:
                new GooglePlay();
                break;
            case SAMSUNG_APPS:
                new SamsungApps();
                break;
            case AMAZON:
                new Amazon();
                break;
            case SLIDE_ME:
                new SlideMe();
                break;
            case ANDROID_PIT:
                new AndroidPit();
                break;
            case NO_MARKET:
                new Market();
                break;
        }

    }

    class Market {
        public Market() {
            appMarketAddress = null;
            appProMarketAddress = null;
        }
    }

    class GooglePlay extends Market {
        public GooglePlay() {
            appMarketAddress = "market://details?id=" + PACKAGE_ID;
            appProMarketAddress = "market://details?id=" + PACKAGE_ID_PRO;
        }
    }

    class SamsungApps extends Market {
        public SamsungApps() {
            appMarketAddress = "samsungapps://ProductDetail/" + PACKAGE_ID;
            appProMarketAddress = "samsungapps://ProductDetail/" + PACKAGE_ID_PRO;
        }
    }

    class Amazon extends Market {
        public Amazon() {
            appMarketAddress = "http://www.amazon.com/gp/mas/dl/android?p=" + PACKAGE_ID;
            appProMarketAddress = "http://www.amazon.com/gp/mas/dl/android?p=" + PACKAGE_ID_PRO;
        }
    }

    class SlideMe extends Market {
        public SlideMe() {
            appMarketAddress = "sam://details?id=" + PACKAGE_ID;
            appProMarketAddress = "sam://details?id=" + PACKAGE_ID_PRO;
        }
    }

    class AndroidPit extends Market {
        public AndroidPit() {
            appMarketAddress = "http://www.androidpit.com/en/android/market/apps/app/" + PACKAGE_ID;
            appProMarketAddress = "http://www.androidpit.com/en/android/market/apps/app/" + PACKAGE_ID_PRO;
        }
    }

}
