// Stand-in for the Wear OS data layer's PutDataMapRequest: a DataMap for a path.
package com.google.android.gms.wearable;

public class PutDataMapRequest {

    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest() {
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest();
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(dataMap.toByteArray());
    }
}
