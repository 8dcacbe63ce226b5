// Stand-in for the Wear OS data layer's Node: a watch with an id and a display name.
package com.google.android.gms.wearable;

public class Node {

    private final String id;
    private final String displayName;

    Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
