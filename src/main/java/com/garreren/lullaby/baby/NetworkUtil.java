package com.garreren.lullaby.baby;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Answers from the device's network interfaces and storage state as they are when asked.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /** True when an interface other than loopback is up and has an address. */
    public static boolean isAvailable() {
        return hasInterfaceUp("");
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when a Wi-Fi interface (named wlan0 on Android, wl... on Linux) is up with an address. */
    public static boolean isOnWifi() {
        return hasInterfaceUp("wl");
    }

    private static boolean hasInterfaceUp(String namePrefix) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback() && ni.getName().startsWith(namePrefix)
                        && ni.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read, so none counts as up.
        }
        return false;
    }
}
