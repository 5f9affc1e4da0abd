/*
 * Static, non-final holders for the banner, two native, app-open and interstitial ad unit IDs plus
 * an ads flag string, so other code can reassign them at run time.
 */
package app.ads;

public class AdUnitIds {

  public static String bannerAdPath = "YOUR_BANNER_AD_UNIT_ID";

  public static String nativeAd0Path = "YOUR_NATIVE_AD_UNIT_ID_0";
  public static String nativeAd1Path = "YOUR_NATIVE_AD_UNIT_ID_1";

  public static String appOpenAdPath = "YOUR_APP_OPEN_AD_UNIT_ID";
  public static String interstitialAdPath = "YOUR_INTERSTITIAL_AD_UNIT_ID";

  public static String adsFlag = "no";
}
