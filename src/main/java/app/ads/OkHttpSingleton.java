/*
 * Holds one lazily created OkHttpClient shared by callers of getInstance. Creation happens inside
 * a synchronized method, so concurrent first calls build a single instance.
 */
package app.ads;

import okhttp3.OkHttpClient;

public class OkHttpSingleton {

    public static OkHttpSingleton instance = null;
    public final OkHttpClient client = new OkHttpClient();

    public static synchronized OkHttpSingleton getInstance() {
        if (instance == null) {
            synchronized (OkHttpSingleton.class) {
                if (instance == null) {
                    instance = new OkHttpSingleton();
                }
            }
        }
        return instance;
    }
}
