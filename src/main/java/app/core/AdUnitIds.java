package app.core;

/**
 * Ad placements used when the remote config names none.
 */
public class AdUnitIds {
    public static String getFacebookBannerPlacementId() {
        return "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";
    }

    /**
     * setupAdView always loads its banner with this unit.
     */
    public static String getBannerAdUnitId() {
        return "YOUR_ADMOB_BANNER_AD_UNIT_ID";
    }
}
