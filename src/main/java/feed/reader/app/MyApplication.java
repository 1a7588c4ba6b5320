package feed.reader.app;

import android.app.Application;

import androidx.work.Configuration;

import com.facebook.ads.AudienceNetworkAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import app.core.AnalyticsTrackers;
import app.core.AudienceInitListener;
import app.core.FeedRepository;

import yinga.media.tz.R;

/**
 * Builds the database and repository and starts the analytics and ad services.
 */
public class MyApplication extends Application implements Configuration.Provider {
    public FeedRepository repository;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built before anything else, since workers and fragments reach the database through
        // getRepository.
        repository = new FeedRepository(this);
        FirebaseRemoteConfig.getInstance().setDefaults(this, R.xml.remote_config_defaults);
        try {
            // This must run before any Picasso.get(), which would otherwise create a default
            // instance first.
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (Exception e) {
            // Already set by an earlier start in this process.
        }
        try {
            AnalyticsTrackers.initialize();
        } catch (Exception e) {
            // Already initialised by an earlier start in this process.
        }
        // initialize must have run before getInstance.
        AnalyticsTrackers.getInstance().getTracker(this, AnalyticsTrackers.Target.APP);
        AudienceNetworkAds.buildInitSettings(this).withInitListener(new AudienceInitListener()).initialize();
    }

    public FeedRepository getRepository() {
        return repository;
    }

    // WorkManager starts on first use with this configuration.
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
