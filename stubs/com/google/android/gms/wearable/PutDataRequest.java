// Stand-in for the Wear OS data layer's PutDataRequest: the serialised DataMap.
package com.google.android.gms.wearable;

public class PutDataRequest {

    private final byte[] data;

    PutDataRequest(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
