/*
 * Supplies device details: a stable hashed hardware ID, the OS release string and a display model
 * name. hwid caches its result in the private preferences file "rumi_device" under "hwid". Only
 * the first call reads android_id and hashes it; later calls return the stored string. The hex
 * step of the hash goes through HexByteTransform with index 1, which calls back into toHexByte.
 * getOsVersion and getModel read Build fields on every call and keep no state.
 */
package com.bratevel.app.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class DeviceIdentity {
    public static final int $stable = 0;
    public static final DeviceIdentity INSTANCE = new DeviceIdentity();

    private DeviceIdentity() {
    }

    /**
     * Entry point for HexByteTransform index 1. Because %02x treats a Byte as unsigned, -1 gives
     * "ff" and 10 gives "0a".
     */
    public static CharSequence toHexByte(byte b) {
        return formatHexByte(b);
    }

    // Formats one digest byte as two lowercase hex digits
    private static final CharSequence formatHexByte(byte b) {
        return String.format("%02x", b);
    }

    @SuppressLint({"HardwareIds"})
    public final String hwid(Context context) {
        try {
            String androidId;
            SharedPreferences prefs = context.getSharedPreferences("rumi_device", Context.MODE_PRIVATE);
            String cached = prefs.getString("hwid", null);
            if (cached != null) {
                return cached;
            }
            String id = Settings.Secure.getString(context.getContentResolver(), "android_id");
            // A device with no android_id gets a random UUID instead. The cache write below is
            // what keeps that random value from changing on the next call.
            if (id == null) {
                androidId = UUID.randomUUID().toString();
            } else {
                androidId = id;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The fixed "vela-android:" prefix is hashed together with the ID, so the stored value
            // differs from a plain SHA-256 of the raw ID.
            byte[] idBytes = ("vela-android:" + androidId).getBytes(StandardCharsets.UTF_8);
            byte[] rawId = digest.digest(idBytes);
            StringBuilder sb = new StringBuilder();
            sb.append("vela-");
            HexByteTransform transform = new HexByteTransform(1);
            sb.append(CollectionsKt.joinToString(ArraysKt.take(rawId, 16), "", "", "", -1, "...", transform));
            String generated = sb.toString();
            prefs.edit().putString("hwid", generated).apply();
            return generated;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        return release == null ? "" : release;
    }

    public final String getModel() {
        String brand;
        String manufacturer = Build.MANUFACTURER;
        // A null or empty manufacturer is left as it is. Otherwise only its first character is
        // upper-cased with Locale.ROOT, so "samsung" becomes "Samsung".
        if (manufacturer != null && manufacturer.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(manufacturer.substring(0, 1).toUpperCase(Locale.ROOT));
            sb.append(manufacturer.substring(1));
            brand = sb.toString();
        } else {
            brand = manufacturer;
        }
        String model = Build.MODEL;
        String fullName = CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{brand, model}), " ", "", "", -1, "...", null);
        if (model != null && StringsKt.startsWith(model, manufacturer != null ? manufacturer : "", true)) {
            return model;
        }
        return fullName;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
