// Stand-in for Huawei's push SDK (not served by the registry): a pushed message with its data
// payload, a JSON string. Whoever delivers a message creates it with that string.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
