/*
 * Collects device facts from the platform: IP and hardware addresses from the network interfaces,
 * the manufacturer string, system properties read through a getprop child process, and a TV,
 * tablet or phone guess taken from the resource configuration. It also opens a permission settings
 * screen. It tries two vendor-specific editor activities in turn, then falls back to the standard
 * app details page. The lookups catch their own failures and return an empty string, null or false
 * instead of throwing.
 */
package com.ss.union.gamecommon.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceUtils {

    private static final int DEVICE_OS_ANDROID_TYPE = 1;
    private static final int DEVICE_TYPE_PHONE = 1;
    private static final int DEVICE_TYPE_TABLET = 2;
    private static final int DEVICE_TYPE_TV = 3;
    private static final int DEVICE_TYPE_UNKNOWN = 0;

    /**
     * Walks every interface and every address on it, skipping loopback. With useIPv4 true it
     * returns the first IPv4 address. Otherwise it returns the first non-IPv4 address. It returns
     * "" when nothing matches or when any exception occurs.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        boolean isIPv4 = addr instanceof Inet4Address;
                        // Upper-casing only changes the hex letters in IPv6 text. An IPv6 address
                        // with a zone suffix such as "FE80::1%WLAN0" comes back as "FE80::1".
                        String sAddr = addr.getHostAddress().toUpperCase();
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }


    /*
    * Hardware address of the named interface (or of the first one when null), as colon-separated hex.
    **/
    @SuppressLint("NewApi")
    private static String getMACAddress(String interfaceName) {
        String result = "";
        try {
            for (NetworkInterface ntwInterface :
                    Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // With a name given, other interfaces are skipped by a case-insensitive
                // comparison. With null, the first enumerated interface is used.
                if (interfaceName != null && !(ntwInterface.getName().equalsIgnoreCase(interfaceName))) {
                    continue;
                }

                byte[] byteAddr = ntwInterface.getHardwareAddress();

                // A matching interface with no hardware address ends the search with "". Later
                // interfaces are not tried.
                if (byteAddr == null) {
                    return result;
                }

                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < byteAddr.length; i++) {
                    // Each byte becomes two upper-case hex digits and a colon. For example, bytes
                    // 0x0A and 0xFF give "0A:FF:", and the step below removes the final colon to
                    // give "0A:FF".
                    sb.append(String.format("%02X:", byteAddr[i]));
                }

                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }

                return sb.toString();

            }
        } catch (Exception e) {
        }
        return "";
    }

    public static String getMacAddress() {
        // The lookup tries wlan0 first, then eth0. If both are empty, it returns a fixed string,
        // so the result is never empty.
        String macAddress = getMACAddress("wlan0");
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = getMACAddress("eth0");
        }

        if (TextUtils.isEmpty(macAddress)) {
            macAddress = "DU:MM:YA:DD:RE:SS";
        }
        return macAddress;
    }

    public static String getManufacturer() {
        // Trimmed so stray whitespace does not break the comparisons elsewhere. A null value
        // becomes "unKnow".
        return (Build.MANUFACTURER != null) ? Build.MANUFACTURER.trim() : "unKnow";
    }

    public static String getSystemProperty(String key) {
        String systemProperty = null;
        BufferedReader bufferedReader = null;
        try {
            // Spawns a getprop process and reads only the first line of its output. The result is
            // null on an IOException, and also null when the process prints nothing, because
            // readLine then returns null.
            Process start = Runtime.getRuntime().exec("getprop " + key);
            bufferedReader = new BufferedReader(new InputStreamReader(
                    start.getInputStream()), 1024);
            systemProperty = bufferedReader.readLine();
            bufferedReader.close();
        } catch (IOException e) {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignore) {
                }
            }
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignore) {
                }
            }
        }
        return systemProperty;
    }

    /**
     * Each attempt targets a vendor permission-editor activity. An ActivityNotFoundException moves
     * on to the next one. The last fallback is not wrapped in a try, so a failure there reaches
     * the caller. The result arrives in the activity's onActivityResult with requestCode.
     */
    public static void goPermissionSettings(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", activity.getPackageName());
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.putExtra("extra_pkgname", activity.getPackageName());
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException nc) {
                Intent data = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                data.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivityForResult(data, requestCode);
            }
        }
    }

    /**
     * TV is checked first, so a large-screen television reports 3 rather than 2. Anything that is
     * neither a TV nor a tablet is reported as a phone (1), so DEVICE_TYPE_UNKNOWN is never
     * returned here.
     */
    public static int guessDeviceType(Context context) {
        if (isTv(context)) {
            return DEVICE_TYPE_TV;
        }
        if (isTablet(context)) {
            return DEVICE_TYPE_TABLET;
        }
        return DEVICE_TYPE_PHONE;
    }

    public static boolean isMIUI() {
        // This is an exact, case-sensitive equality check. isOnePlus, by contrast, lower-cases the
        // trimmed name and checks whether it contains the string.
        return Build.MANUFACTURER.equals("Xiaomi");
    }

    public static boolean isOnePlus() {
        return getManufacturer().toLowerCase().contains("oneplus");
    }

    public static boolean isTablet(Context context) {
        try {
            // The size bits are compared with >= LARGE, so both large and xlarge layouts count as
            // a tablet. Any exception gives false.
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isTv(Context context) {
        try {
            return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception ignored) {
            return false;
        }
    }

}
