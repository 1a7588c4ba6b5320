// Stand-in for Facebook Audience Network's initializer: initialization always reports failure.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        String getMessage();
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static class InitSettingsBuilder {
        public InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener l) {
            listener = l;
            return this;
        }

        public void initialize() {
            // Calls back at once with a fixed message; the SDK initializes in the background.
            listener.onInitialized(new InitResult() {
                public String getMessage() {
                    return "No ad network is available in this build";
                }
            });
        }
    }
}
