/*
 * Detects which ad SDKs an app bundles by matching its activity class names against a fixed table
 * of package signatures. checkAdNetworks builds a list of distinct networks in the order they are
 * first found, and sslRequiredAdNetworks checks whether any network in that list is flagged as
 * needing SSL. storeAdNetworkList and retrieveAdNetworkList turn such a list into a Gson JSON
 * string and back. The network entries are static objects shared by all calls, and list membership
 * depends on AdNetwork.equals.
 */
package com.pelvitec.util;

import android.content.pm.ActivityInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdNetworkAnalyzer {
	private static final Logger logger = Logger.getLogger(AdNetworkAnalyzer.class);
	
	/**
	 * Holds a display name, a signature matched as a substring of an activity class name, and an
	 * SSL flag; Gson writes and reads these package-private fields directly.
	 */
	public static class AdNetwork {
		String name;
		String signature;
		boolean requiresSsl;
		
		AdNetwork(String name, String signature, boolean requiresSsl) {
			this.name = name;
			this.signature = signature;
			this.requiresSsl = requiresSsl;
		}
		
		@Override
		public boolean equals(Object object) {
			// Two networks are equal only when name, signature and flag all match, so an entry
			// read back from JSON equals the static entry it came from; any object that is not an
			// AdNetwork, null included, gives false.
			boolean ret = false;
			if (!(object instanceof AdNetwork)) {
			} else if (object == this) {
				ret = true;
			} else {
				AdNetwork network = (AdNetwork)object;
				if ((this.name.equals(network.name)) &&
					(this.signature.equals(network.signature)) &&
					(this.requiresSsl == network.requiresSsl))
					ret = true;
			}
			return ret;
		}
		
		@Override
		public String toString() {
			// Only the name is returned, so logging a list prints just the network names.
			return name;
		}
	}
	// Define all ad networks
	
	private static AdNetwork adMob = new AdNetwork("AdMob", "com.google.android.gms.ads.Ad", true);
	private static AdNetwork unityAds = new AdNetwork("Unity Ads", "com.unity3d.ads", true);
	private static AdNetwork chartboost = new AdNetwork("Chartboost", "com.chartboost.sdk", false);
	private static AdNetwork moPub = new AdNetwork("MoPub", "com.mopub", true);

	private static AdNetwork adColony = new AdNetwork("AdColony", "com.adcolony", false);
	private static AdNetwork appLovin = new AdNetwork("AppLovin", "com.applovin.sdk", false);
	private static AdNetwork vungle = new AdNetwork("Vungle", "com.vungle.publisher", false);
	private static AdNetwork appsFlyer = new AdNetwork("AppsFlyer", "com.appsflyer", false);
	private static AdNetwork inMobi = new AdNetwork("InMobi", "com.inmobi", false);
	private static AdNetwork millennialMedia = new AdNetwork("Millennial Media", "com.millennialmedia", false);
	private static AdNetwork tapjoy = new AdNetwork("Tapjoy", "com.tapjoy", false);
	private static AdNetwork adjust = new AdNetwork("Adjust", "com.adjust.sdk", false);
	private static AdNetwork amazonMobileAds = new AdNetwork("Amazon Mobile Ads", "com.amazon.device.ads", false);
	private static AdNetwork supersonic = new AdNetwork("Supersonic", "com.supersonicads", false);
	private static AdNetwork heyZap = new AdNetwork("HeyZap", "com.heyzap.sdk.ads", false);
	private static AdNetwork startApp = new AdNetwork("Startapp", "com.startapp.android.publish.ads", false);
	private static AdNetwork mobileAppTracking = new AdNetwork("MobileAppTracking", "com.tune", false);

	private static AdNetwork smaato = new AdNetwork("Smaato", "com.smaato", true);
	private static AdNetwork facebookAudienceNetwork = new AdNetwork("Facebook Audience Network", "com.facebook.ads", true);
	private static AdNetwork flurry = new AdNetwork("Flurry", "com.flurry.android.ads", true);
	
	private static AdNetwork adSage = new AdNetwork("adSage", "com.mobisage", false);
	
	/**
	 * Each activity adds at most one network: the first signature in the else-if chain that the
	 * name contains and that is not yet in the list. For example, activities "com.mopub.A" and
	 * "com.mopub.B" give MoPub for the first; for the second the MoPub test fails, nothing later
	 * matches, and MoPub stays in the list once. The array must not be null, and an empty array
	 * gives an empty list.
	 */
	public static List<AdNetwork> checkAdNetworks(ActivityInfo[] activityInfoList) {
		List<AdNetwork> ret = new ArrayList<AdNetwork>();
		
		// A network already found lets the activity fall through to the next signature
		for (ActivityInfo activityInfo : activityInfoList) {
			// contains matches the signature anywhere in the name, not only at the start. The
			// ret.contains check uses AdNetwork.equals and scans at most the 21 networks.
			if (activityInfo.name.contains(adMob.signature) && !ret.contains(adMob)) {
				logger.finetrace("ADMOB found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(adMob);
			} else if (activityInfo.name.contains(unityAds.signature) && !ret.contains(unityAds)) {
				logger.finetrace("UNITYADS found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(unityAds);
			} else if (activityInfo.name.contains(chartboost.signature) && !ret.contains(chartboost)) {
				logger.finetrace("CHARTBOOST found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(chartboost);
			} else if (activityInfo.name.contains(moPub.signature) && !ret.contains(moPub)) {
				logger.finetrace("MOPUB found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(moPub);
			} else if (activityInfo.name.contains(adColony.signature) && !ret.contains(adColony)) {
				logger.finetrace("ADCOLONY found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(adColony);
			} else if (activityInfo.name.contains(appLovin.signature) && !ret.contains(appLovin)) {
				logger.finetrace("APPLOVIN found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(appLovin);
			} else if (activityInfo.name.contains(vungle.signature) && !ret.contains(vungle)) {
				logger.finetrace("VUNGLE found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(vungle);
			} else if (activityInfo.name.contains(appsFlyer.signature) && !ret.contains(appsFlyer)) {
				logger.finetrace("APPSFLYER found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(appsFlyer);
			} else if (activityInfo.name.contains(inMobi.signature) && !ret.contains(inMobi)) {
				logger.finetrace("INMOBI found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(inMobi);
			} else if (activityInfo.name.contains(millennialMedia.signature) && !ret.contains(millennialMedia)) {
				logger.finetrace("MILLENIALMEDIA found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(millennialMedia);
			} else if (activityInfo.name.contains(tapjoy.signature) && !ret.contains(tapjoy)) {
				logger.finetrace("TAPJOY found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(tapjoy);
			} else if (activityInfo.name.contains(adjust.signature) && !ret.contains(adjust)) {
				logger.finetrace("ADJUST found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(adjust);
			} else if (activityInfo.name.contains(amazonMobileAds.signature) && !ret.contains(amazonMobileAds)) {
				logger.finetrace("AMAZONMOBILEADS found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(amazonMobileAds);
			} else if (activityInfo.name.contains(supersonic.signature) && !ret.contains(supersonic)) {
				logger.finetrace("SUPERSONIC found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(supersonic);
			} else if (activityInfo.name.contains(heyZap.signature) && !ret.contains(heyZap)) {
				logger.finetrace("HEYZAP found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(heyZap);
			} else if (activityInfo.name.contains(startApp.signature) && !ret.contains(startApp)) {
				logger.finetrace("STARTAPP found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(startApp);
			} else if (activityInfo.name.contains(mobileAppTracking.signature) && !ret.contains(mobileAppTracking)) {
				logger.finetrace("MOBILEAPPTRACKING found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(mobileAppTracking);
			} else if (activityInfo.name.contains(smaato.signature) && !ret.contains(smaato)) {
				logger.finetrace("SMAATO found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(smaato);
			} else if (activityInfo.name.contains(facebookAudienceNetwork.signature) && !ret.contains(facebookAudienceNetwork)) {
				logger.finetrace("FACEBOOKADS found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(facebookAudienceNetwork);
			} else if (activityInfo.name.contains(flurry.signature) && !ret.contains(flurry)) {
				logger.finetrace("FLURRY found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(flurry);
			} else if (activityInfo.name.contains(adSage.signature) && !ret.contains(adSage)) {
				logger.finetrace("ADSAGE found in: " + activityInfo.packageName + ", activity: " + activityInfo.name);
				ret.add(adSage);
			}
		}
		
		// A new list each call, holding the shared static entries rather than copies.
		return ret;
	}

	/**
	 * Stops at the first network whose flag is set. For example, [Chartboost, MoPub] returns true
	 * because MoPub's flag is true, while a null or empty list returns false.
	 */
	public static boolean sslRequiredAdNetworks(List<AdNetwork> adNetworks) {
		boolean sslRequired = false;
		
		if ((adNetworks != null) && (!adNetworks.isEmpty())) {
			for (AdNetwork network : adNetworks) {
				if (network.requiresSsl == true) {
					sslRequired = true;
					break;
				}
			}
		}

		return sslRequired;
	}
	
	/**
	 * Each element is written with its name, signature and requiresSsl fields, which
	 * retrieveAdNetworkList needs in order to rebuild entries that compare equal to the static
	 * ones.
	 */
	public static String storeAdNetworkList(List<AdNetwork> adNetworks) {
		Gson gson = new Gson();
		
		return gson.toJson(adNetworks);
	}

	public static List<AdNetwork> retrieveAdNetworkList(String adNetworkStr) {
		List<AdNetwork> adNetworks;
		
		// A null or empty string gives an empty list instead of null, so callers can iterate the
		// result without a check; that list is immutable, so adding to it throws.
		if ((adNetworkStr != null) && (!adNetworkStr.isEmpty())) {
			Gson gson = new Gson();
			
			// The anonymous TypeToken subclass keeps the element type List<AdNetwork> at run time,
			// so Gson builds AdNetwork objects rather than generic maps.
			Type listType = new TypeToken<List<AdNetwork>>() {}.getType(); 
	
			// The parsed entries are new objects, not the static ones, so code that compares them
			// must use equals and not ==.
			adNetworks = gson.fromJson(adNetworkStr, listType);
		} else {
			adNetworks = Collections.emptyList();
		}

		return adNetworks;
	}
}
