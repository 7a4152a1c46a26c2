/*
 * Routes log calls to android.util.Log, dropping any call whose priority is below a threshold read
 * once from a generated build-config field when the object first initialises. The public
 * v/d/i/w/e/wtf entry points each map to one Android priority and pass through a private println.
 * That println checks shallLog and only then asks the LazyString for its text, so filtered calls
 * never build their message. The top-level inline helpers supply the reified type's qualified
 * class name as the tag, and a null tag falls back to DEFAULT_TAG.
 */
package ru.ralvitor.shared.utility

import android.util.Log

object Logger {

    private const val DEFAULT_TAG: String = "ru.ralvitor"

    /**
     * Volatile so a threshold lowered by setDebugLogLevel on one thread is seen by logging calls
     * on other threads.
     */
    @Volatile
    private var LOG_LEVEL: Int

    init {
        // The field is static, so the object passed to getInt is ignored; if the class or field is
        // absent, or reading fails in any other way, the threshold falls back to ERROR and only
        // ERROR and ASSERT are written.
        LOG_LEVEL = try {
            val c = Class.forName("ru.ralvitor.shared.utility.BuildConfig")
            c.getField("LOG_LEVEL").getInt(c)
        } catch (e: Exception) {
            Log.ERROR
        }
    }

    @JvmStatic
    fun setDebugLogLevel() {
        // Lowers the threshold only as far as DEBUG; VERBOSE calls are still dropped afterwards.
        LOG_LEVEL = Log.DEBUG
    }

    @JvmStatic
    fun shallLog(priority: Int): Boolean {
        // Android priorities rise with severity, for example with threshold ERROR (6), WARN (5) is
        // dropped while ASSERT (7) passes.
        return priority >= LOG_LEVEL
    }

    @JvmStatic
    fun v(tag: String?, msg: LazyString) {
        println(Log.VERBOSE, tag, msg)
    }

    @JvmStatic
    fun v(tag: String?, tr: Throwable, msg: LazyString) {
        println(Log.VERBOSE, tag, tr, msg)
    }

    @JvmStatic
    fun d(tag: String?, msg: LazyString) {
        println(Log.DEBUG, tag, msg)
    }

    @JvmStatic
    fun d(tag: String?, tr: Throwable, msg: LazyString) {
        println(Log.DEBUG, tag, tr, msg)
    }

    @JvmStatic
    fun i(tag: String?, msg: LazyString) {
        println(Log.INFO, tag, msg)
    }

    @JvmStatic
    fun i(tag: String?, tr: Throwable, msg: LazyString) {
        println(Log.INFO, tag, tr, msg)
    }

    @JvmStatic
    fun w(tag: String?, msg: LazyString) {
        println(Log.WARN, tag, msg)
    }

    @JvmStatic
    fun w(tag: String?, tr: Throwable, msg: LazyString) {
        println(Log.WARN, tag, tr, msg)
    }

    @JvmStatic
    fun e(tag: String?, msg: LazyString) {
        println(Log.ERROR, tag, msg)
    }

    @JvmStatic
    fun e(tag: String?, tr: Throwable, msg: LazyString) {
        println(Log.ERROR, tag, tr, msg)
    }

    @JvmStatic
    fun wtf(tag: String?, msg: LazyString) {
        println(Log.ASSERT, tag, msg)
    }

    @JvmStatic
    fun wtf(tag: String?, tr: Throwable, msg: LazyString) {
        println(Log.ASSERT, tag, tr, msg)
    }

    private fun println(priority: Int, tag: String?, msg: LazyString) {
        if (shallLog(priority)) {
            // msg.get() runs only after the check, so the text is produced for accepted calls
            // alone.
            Log.println(priority, tag ?: DEFAULT_TAG, msg.get())
        }
    }

    private fun println(priority: Int, tag: String?, tr: Throwable, msg: LazyString) {
        if (shallLog(priority)) {
            // The stack trace goes into the same entry, after a newline that follows the message.
            Log.println(priority, tag ?: DEFAULT_TAG, msg.get() + '\n' + Log.getStackTraceString(tr))
        }
    }
}

/**
 * KClass.qualifiedName is null for local and anonymous classes, in which case the logger's default
 * tag is used; the receiver only fixes T statically and is otherwise unused.
 */
inline fun <reified T : Any> T.logv(msg: LazyString) = Logger.v(T::class.qualifiedName, msg)
inline fun <reified T : Any> T.logv(tr: Throwable, msg: LazyString) =
    Logger.v(T::class.qualifiedName, tr, msg)
/**
 * With no receiver, T must be given explicitly and serves purely as the tag source.
 */
inline fun <reified T : Any> logv(msg: LazyString) = Logger.v(T::class.qualifiedName, msg)
inline fun <reified T : Any> logv(tr: Throwable, msg: LazyString) =
    Logger.v(T::class.qualifiedName, tr, msg)

inline fun <reified T : Any> T.logd(msg: LazyString) = Logger.d(T::class.qualifiedName, msg)
inline fun <reified T : Any> T.logd(tr: Throwable, msg: LazyString) =
    Logger.d(T::class.qualifiedName, tr, msg)
inline fun <reified T : Any> logd(msg: LazyString) = Logger.d(T::class.qualifiedName, msg)
inline fun <reified T : Any> logd(tr: Throwable, msg: LazyString) =
    Logger.d(T::class.qualifiedName, tr, msg)

inline fun <reified T : Any> T.logi(msg: LazyString) = Logger.i(T::class.qualifiedName, msg)
inline fun <reified T : Any> T.logi(tr: Throwable, msg: LazyString) =
    Logger.i(T::class.qualifiedName, tr, msg)
inline fun <reified T : Any> logi(msg: LazyString) = Logger.i(T::class.qualifiedName, msg)
inline fun <reified T : Any> logi(tr: Throwable, msg: LazyString) =
    Logger.i(T::class.qualifiedName, tr, msg)


inline fun <reified T : Any> T.logw(msg: LazyString) = Logger.w(T::class.qualifiedName, msg)
inline fun <reified T : Any> T.logw(tr: Throwable, msg: LazyString) =
    Logger.w(T::class.qualifiedName, tr, msg)
inline fun <reified T : Any> logw(msg: LazyString) = Logger.w(T::class.qualifiedName, msg)
inline fun <reified T : Any> logw(tr: Throwable, msg: LazyString) =
    Logger.w(T::class.qualifiedName, tr, msg)

inline fun <reified T : Any> T.loge(msg: LazyString) = Logger.e(T::class.qualifiedName, msg)
inline fun <reified T : Any> T.loge(tr: Throwable, msg: LazyString) =
    Logger.e(T::class.qualifiedName, tr, msg)
inline fun <reified T : Any> loge(msg: LazyString) = Logger.e(T::class.qualifiedName, msg)
inline fun <reified T : Any> loge(tr: Throwable, msg: LazyString) =
    Logger.e(T::class.qualifiedName, tr, msg)

inline fun <reified T : Any> T.logwtf(msg: LazyString) = Logger.wtf(T::class.qualifiedName, msg)
inline fun <reified T : Any> T.logwtf(tr: Throwable, msg: LazyString) =
    Logger.wtf(T::class.qualifiedName, tr, msg)
inline fun <reified T : Any> logwtf(msg: LazyString) = Logger.wtf(T::class.qualifiedName, msg)
inline fun <reified T : Any> logwtf(tr: Throwable, msg: LazyString) =
    Logger.wtf(T::class.qualifiedName, tr, msg)
