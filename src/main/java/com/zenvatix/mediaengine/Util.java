/*
 * Reports whether the device uses a 64-bit ARM CPU. It does this by mapping the first recognised
 * entry of Build.SUPPORTED_ABIS to an architecture name and comparing that name with aarch64.
 */
package com.zenvatix.mediaengine;

import android.os.Build;

import java.util.Arrays;

/**
 * Miscellaneous utility methods.
 */
/* package */ final class Util {

  private static final String CPU_ARCH_ARM64 = "aarch64";

  /**
   * Whether the current CPU architecture is ARM64.
   */
  static boolean isCpuArchArm64() {
    // Build.SUPPORTED_ABIS exists only from API 21, so older devices report false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return false;
    }
    try {
      // An ABI list with no recognised entry throws, and that is reported as false.
      return CPU_ARCH_ARM64.equals(getCpuArchName());
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static String getCpuArchName() {
    // ABIs are listed in the device's preference order, so the first known one wins; x86_64 listed
    // before arm64-v8a yields x86_64.
    for (String abi : Build.SUPPORTED_ABIS) {
      switch (abi) {
        case "armeabi-v7a":
          return "arm";
        case "arm64-v8a":
          return "aarch64";
        case "x86":
          return "i686";
        case "x86_64":
          return "x86_64";
      }
    }
    throw new RuntimeException("Unable to determine arch from Build.SUPPORTED_ABIS =  "
        + Arrays.toString(Build.SUPPORTED_ABIS));
  }

  private Util() {
  }

}
