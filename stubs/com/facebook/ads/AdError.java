// Stand-in for Facebook Audience Network's AdError: made with a code and a message, which nothing reads.
package com.facebook.ads;

public class AdError {
    public AdError(int code, String message) {
    }
}
