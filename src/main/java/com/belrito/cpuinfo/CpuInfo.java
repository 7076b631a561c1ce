/*
 * Maps the device's preferred ABI string, taken from android.os.Build, onto one of the CPU_FAMILY
 * constants; everything is static and needs no setup.
 */
package com.belrito.cpuinfo;

import android.os.Build;

/**
 * Tells the CPU family of the device from the ABI it reports.
 */
public class CpuInfo {

    public static final int CPU_FAMILY_UNKNOWN = 0;
    public static final int CPU_FAMILY_ARM = 1;
    public static final int CPU_FAMILY_X86 = 2;
    public static final int CPU_FAMILY_MIPS = 3;
    public static final int CPU_FAMILY_ARM64 = 4;
    public static final int CPU_FAMILY_X86_64 = 5;

    /**
     * The family is read from android.os.Build, so nothing has to be loaded first.
     */
    public static boolean isLoaded() {
        return true;
    }

    /**
     * Family of the device's preferred ABI, e.g. "armeabi-v7a" gives {@link #CPU_FAMILY_ARM}.
     */
    public static int getCpuFamily() {
        String[] abis = Build.SUPPORTED_ABIS;
        // The first entry of SUPPORTED_ABIS is the preferred ABI; the older CPU_ABI field is the
        // fallback when that array is null or empty.
        String abi = (abis != null && abis.length > 0) ? abis[0] : Build.CPU_ABI;
        if (abi == null) {
            return CPU_FAMILY_UNKNOWN;
        } else if (abi.startsWith("arm64")) {
            return CPU_FAMILY_ARM64;
        } else if (abi.startsWith("arm")) {
            return CPU_FAMILY_ARM;
        } else if (abi.equals("x86_64")) {
            return CPU_FAMILY_X86_64;
        } else if (abi.equals("x86")) {
            return CPU_FAMILY_X86;
        } else if (abi.startsWith("mips")) {
            return CPU_FAMILY_MIPS;
        }
        return CPU_FAMILY_UNKNOWN;
    }
}
