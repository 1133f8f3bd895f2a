// Stand-in for com.google.firebase.messaging.RemoteMessage of the Firebase messaging library (the
// real one needs Google Play services and Google's servers): the data map and the sender of one
// message, built from the intent extras of a MESSAGING_EVENT or, in tests, with the Builder.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(Bundle bundle) {
        mData = new HashMap<String, String>();
        String from = null;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if ("from".equals(key)) {
                    from = value == null ? null : value.toString();
                } else if (value != null) {
                    mData.put(key, value.toString());
                }
            }
        }
        mFrom = from;
    }

    private RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public static class Builder {
        private final String mTo;
        private final Map<String, String> mData = new HashMap<String, String>();

        public Builder(String to) {
            mTo = to;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

            public RemoteMessage build() {
            return new RemoteMessage(mTo, new HashMap<String, String>(mData));
        }
    }
}
