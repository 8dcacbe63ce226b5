// Stand-in for the Samsung Accessory SDK's SA: initialize checks that this device can run it, made
// by Samsung (Build.MANUFACTURER) and with the accessory service package installed.
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

    public static final String SERVICE_PACKAGE = "com.samsung.accessory";

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException(Build.MANUFACTURER + " is not supported",
                    SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new SsdkUnsupportedException(SERVICE_PACKAGE + " is not installed",
                    SsdkUnsupportedException.LIBRARY_NOT_INSTALLED);
        }
    }
}
