package com.ss.union.sdk.videoshare.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Device probes sent with the config check to decide whether screen recording is offered.
 */
public class RecordFileUtils {

    /**
     * Maximum frequency of cpu0 in kHz, 0 when it cannot be read.
     */
    public static int getCpuMaxFreq() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            String line = reader.readLine();
            // A missing line gives 0. Text that is not a number reaches the catch and also gives
            // 0, e.g. "1800000" gives 1800000 kHz.
            return line != null ? Integer.parseInt(line.trim()) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            // Close errors are ignored because the value was already read.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Total memory in bytes, 0 when it cannot be read.
     */
    public static long getTotalMemory(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // Any failure, such as a missing service, falls to the catch and gives 0.
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo.totalMem;
        } catch (Exception e) {
            return 0;
        }
    }
}
