/*
 * Logs the Audience Network initialization result message under the FBAudienceNetwork tag.
 */
package app.core;

import com.facebook.ads.AudienceNetworkAds;

import timber.log.Timber;

public class AudienceInitListener implements AudienceNetworkAds.InitListener {
    @Override
    public void onInitialized(AudienceNetworkAds.InitResult initResult) {
		Timber.tag("FBAudienceNetwork").d(initResult.getMessage());
    }
}
