/*
 * Gates code on the device's API level through paired checks and run-if helpers, and reports
 * whether the app is exempt from battery optimizations.
 */
package ru.ralvitor.shared.utility

import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.PowerManager
import androidx.annotation.ChecksSdkIntAtLeast

public fun isAndroidLowerThan(versionCode: Int): Boolean = SDK_INT < versionCode

public fun onAndroidLowerThan(versionCode: Int, block: () -> Unit) {
    if (SDK_INT < versionCode) {
        block()
    }
}

public fun isAndroidLowerOrEquals(versionCode: Int): Boolean = SDK_INT <= versionCode

public fun onAndroidLowerOrEquals(versionCode: Int, block: () -> Unit) {
    if (SDK_INT <= versionCode) {
        block()
    }
}

/**
 * Tells lint that argument 0 is the minimum SDK, so code guarded by this call gets no version
 * warning; isAndroidAtLeast(26) is true on API 26 and above.
 */
@ChecksSdkIntAtLeast(parameter = 0)
public fun isAndroidAtLeast(versionCode: Int): Boolean = SDK_INT >= versionCode

/**
 * lambda = 1 marks block as running only when SDK_INT is at least versionCode.
 */
@ChecksSdkIntAtLeast(parameter = 0, lambda = 1)
public fun onAndroidAtLeast(versionCode: Int, block: () -> Unit) {
    if (SDK_INT >= versionCode) {
        block()
    }
}

/**
 * @return True if the app is in the unrestricted background mode, i.e. whitelisted from
 * battery optimizations
 **/
public fun Context.isIgnoringBatteryOptimizations(): Boolean {
    return (getSystemService(Context.POWER_SERVICE) as PowerManager)
        .isIgnoringBatteryOptimizations(packageName)
}
