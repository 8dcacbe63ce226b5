// Stand-in for the Wear OS data layer's DataMap: typed values kept in a Bundle and serialised
// through a Parcel, so that fromByteArray gives back each value and type that was put.
package com.google.android.gms.wearable;

import android.os.Bundle;
import android.os.Parcel;

/**
 * Only boolean, int, long, double, String and float[] values can be put here; the real DataMap
 * also holds types such as byte arrays, assets and nested DataMaps, for which this stub has no
 * methods.
 */
public class DataMap {

    private final Bundle bundle;

    public DataMap() {
        this(new Bundle());
    }

    private DataMap(Bundle bundle) {
        this.bundle = bundle;
    }

    public static DataMap fromByteArray(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return new DataMap(parcel.readBundle(DataMap.class.getClassLoader()));
        } finally {
            parcel.recycle();
        }
    }

    public byte[] toByteArray() {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public boolean containsKey(String key) {
        return bundle.containsKey(key);
    }

    public void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public boolean getBoolean(String key) {
        return bundle.getBoolean(key);
    }

    public void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public int getInt(String key) {
        return bundle.getInt(key);
    }

    public void putLong(String key, long value) {
        bundle.putLong(key, value);
    }

    public long getLong(String key) {
        return bundle.getLong(key);
    }

    public void putDouble(String key, double value) {
        bundle.putDouble(key, value);
    }

    public double getDouble(String key) {
        return bundle.getDouble(key);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public void putFloatArray(String key, float[] value) {
        bundle.putFloatArray(key, value);
    }

    public float[] getFloatArray(String key) {
        return bundle.getFloatArray(key);
    }
}
