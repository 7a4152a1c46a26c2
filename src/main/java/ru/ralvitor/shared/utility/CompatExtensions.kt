/*
 * Wraps Android APIs that gained typed or flag-object overloads in Android 13 (TIRAMISU). Each
 * function uses isAndroidAtLeast to choose the new overload on 13 and newer and the deprecated one
 * below it. The inline reified extension passes a class token to the plain helper, so Kotlin
 * callers need not pass a Class.
 */
package ru.ralvitor.shared.utility

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Parcelable
import java.io.Serializable

/**
 * Compatibility method for
 * [Intent.getParcelableExtra(name: String?)][Intent.getParcelableExtra]: uses the typed overload
 * on Android 13 and newer and the untyped one otherwise.
 */
inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(name: String): T? {
    // T::class.java is available here only because T is reified in this inline function.
    return getParcelableExtraCompat(this, name, T::class.java)
}

/** See [PackageManager.getPackageInfo] for details. */
@Suppress("DEPRECATION")
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int): PackageInfo {
    return if (isAndroidAtLeast(Build.VERSION_CODES.TIRAMISU)) {
        // PackageInfoFlags takes a Long, so the Int flags are widened first.
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        getPackageInfo(packageName, flags)
    }
}

/** See [PackageManager.resolveActivity] for details. */
@Suppress("DEPRECATION")
fun PackageManager.resolveActivityCompat(intent: Intent, flags: Int): ResolveInfo? {
    return if (isAndroidAtLeast(Build.VERSION_CODES.TIRAMISU)) {
        resolveActivity(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
    } else {
        resolveActivity(intent, flags)
    }
}

/** See [getParcelableExtraCompat(name: String)][getParcelableExtraCompat] for details. */
fun <T : Parcelable> getParcelableExtraCompat(
    intent: Intent,
    name: String,
    clazz: Class<T>
): T? {
    // clazz is used only on the Android 13 branch, and the older overload takes just the name.
    @Suppress("DEPRECATION")
    return if (isAndroidAtLeast(Build.VERSION_CODES.TIRAMISU)) {
        intent.getParcelableExtra(name, clazz)
    } else {
        intent.getParcelableExtra(name)
    }
}

/** See [getParcelableExtraCompat(name: String)][Intent.getSerializableExtra] for details. */
fun <T : Serializable> getSerializableExtraCompat(
    intent: Intent,
    name: String,
    clazz: Class<T>
): T? {
    // The suppression covers both the deprecated call and the unchecked cast to T on the older
    // branch.
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    return if (isAndroidAtLeast(Build.VERSION_CODES.TIRAMISU)) {
        intent.getSerializableExtra(name, clazz)
    } else {
        intent.getSerializableExtra(name) as? T
    }
}
