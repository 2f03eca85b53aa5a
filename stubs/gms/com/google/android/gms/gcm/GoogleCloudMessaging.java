// Stand-in for Google Cloud Messaging: no network and no push; register() hands back a registration id
// made from the app's package and the sender ids, the same each time for the same app and senders.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final String packageName;

    private GoogleCloudMessaging(String packageName) {
        this.packageName = packageName;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object each call, unlike the library, which returns one shared instance.
        return new GoogleCloudMessaging(context.getPackageName());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String key = packageName + "/" + String.join(",", senderIds);
        return "standin-" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8"));
    }
}
