// Stand-in for the Samsung Accessory SDK's SAPeerAgent: a watch-side agent with its profile version.
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {

    private final String peerId;
    private final String profileVersion;

    public SAPeerAgent(String peerId, String profileVersion) {
        this.peerId = peerId;
        this.profileVersion = profileVersion;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getProfileVersion() {
        return profileVersion;
    }
}
