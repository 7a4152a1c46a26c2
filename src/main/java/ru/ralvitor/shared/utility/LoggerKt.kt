@file:JvmName("LoggerKt")

package ru.ralvitor.shared.utility

/**
 * The tag is the qualified name of the receiver's static type T, not its runtime class, so a
 * subclass held as its base type logs under the base name. Anonymous and local classes have no
 * qualified name, so they log under the default tag.
 */
inline fun <reified T : Any> T.logv(msg: LazyString) = Logger.v(T::class.qualifiedName, msg)
inline fun <reified T : Any> T.logv(tr: Throwable, msg: LazyString) =
    Logger.v(T::class.qualifiedName, tr, msg)
/**
 * Has no receiver, so T must be given explicitly, as in logv<Foo>(msg), e.g. from top-level code.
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
