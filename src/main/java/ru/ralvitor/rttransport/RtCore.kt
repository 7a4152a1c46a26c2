package ru.ralvitor.rttransport

import android.app.PendingIntent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.PatternMatcher
import android.app.Application
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import androidx.annotation.MainThread
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import ru.ralvitor.rtcore.RtMaintenance
import ru.ralvitor.rtcore.bluetooth.BtPcscReaderManager
import ru.ralvitor.rtcore.bluetooth.device.BtBondedDeviceManager
import ru.ralvitor.rtcore.bluetooth.device.bluetoothManager
import ru.ralvitor.rtcore.network.NetworkServer
import ru.ralvitor.rtcore.network.api.Parameters
import ru.ralvitor.rtcore.nfc.NfcPcscReaderManager
import ru.ralvitor.rtcore.nfc.nfcAdapter
import ru.ralvitor.rtcore.reader.AllPcscReaderManager
import ru.ralvitor.rtcore.reader.AllPcscReaderManagerImpl
import ru.ralvitor.rtcore.spi.SpiPcscReaderManager
import ru.ralvitor.rtcore.spi.device.SpiDeviceManager
import ru.ralvitor.rtcore.spi.device.SpiDeviceManagerImpl
import ru.ralvitor.rtcore.spi.device.spiManager
import ru.ralvitor.rtcore.usb.UsbDeviceManager
import ru.ralvitor.rtcore.usb.UsbDeviceManagerImpl
import ru.ralvitor.rtcore.usb.ccid.CcidPcscReaderManager
import ru.ralvitor.rtcore.usb.usbManager
import ru.ralvitor.rtcore.utils.ContextCloseable
import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.isAndroidAtLeast

// PendingIntent.FLAG_MUTABLE on Android 12 and newer, no flags otherwise.
private val PENDING_INTENT_FLAGS: Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Android 12 and newer require an explicit mutability flag on a PendingIntent; mutable
        // lets the system add extras to it.
        PendingIntent.FLAG_MUTABLE
    } else {
        0 // No flags
    }

/**
 * NFC tag scanning intent filters for Ralvitor tags.
 */
private val NFC_FOREGROUND_DISPATCH_FILTERS: Array<IntentFilter> =
    arrayOf(
        IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED).apply {
            addDataScheme("vnd.android.nfc")
            addDataAuthority("ext", null)
            addDataPath("/ralvitor.ru:service", PatternMatcher.PATTERN_PREFIX)
        }
    )

/**
 * Technology lists for tag scanning.
 */
private val NFC_TECH_LISTS: Array<Array<String>> =
    arrayOf(
        arrayOf(IsoDep::class.java.name)
    )

private inline fun InitParameters.withInterfaceEnabled(
    tokenInterface: TokenInterface,
    block: () -> Unit
) {
    if (isTokenInterfaceEnabled(tokenInterface)) block()
}

/**
 * Bundles the application with its process lifecycle observer and optional NFC lifecycle
 * callbacks.
 */
private data class LifecycleAutoApiData(
    val application: Application,
    val processLifecycleObserver: RtTransportProcessLifecycleObserver,
    val nfcLifecycleCallbacks: RtTransportNfcLifecycleCallbacks?
)

/**
 * RtCore extends RtTransport and provides more functionality:
 * uses [ru.ralvitor.shared.utility.Logger] to log errors
 * - automatically manages [RtTransport] lifecycle in the case where [RtCore] is used in the [Application]
 * - `enableNfcForegroundDispatch` / `disableNfcForegroundDispatch` in [Activity] onResume() /
 * onPause() if NFC usage is required
 * - calls `handleNfcIntent` in [Activity] onNewIntent() if NFC usage is required
 *
 * The following simple Application might serve as an example how to use [RtCore].
 *
 * ```
 * class SimpleApplication : Application() {
 *     override fun onCreate() {
 *         super.onCreate()
 *         RtCore.getInstance().attachToLifecycle(this, false, InitParameters())
 *         registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
 *             override fun onActivityResumed(activity: Activity) {
 *                 RtCore.getInstance().enableNfcForegroundDispatch(activity)
 *             }
 *             override fun onActivityPaused(activity: Activity) {
 *                 RtCore.getInstance().disableNfcForegroundDispatch(activity)
 *             }
 *         })
 *     }
 * }
 * ```
 *
 * Methods in this class might be called from any thread, it is thread-safe.
 * @see [attachToLifecycle]
 * @see [InitParameters]
 */
@Suppress("MemberVisibilityCanBePrivate")
class RtCore private constructor() : AbstractRtTransport(), ContextCloseable {

    /**
     * Maps each caller's observer to the wrapper listener registered with allPcscReaderManager.
     * Removal needs that same wrapper instance, because a freshly built wrapper would not match
     * the registered one.
     */
    private val pcscReaderObservers =
        mutableMapOf<RtTransport.PcscReaderObserver, AllPcscReaderManager.Listener>()

    /**
     * True only between a successful doInitialize and the next doFinalize.
     */
    private var isRalvitorInitialized = false

    /**
     * Tracks one foreground dispatch registration for the whole instance and is reset by
     * doFinalize.
     */
    private var isNfcForegroundDispatchEnabled = false

    internal var mainScope: CoroutineScope? = null

    /**
     * Null when USB is disabled in InitParameters, no USB manager exists, or the instance is not
     * initialized.
     */
    internal var usbDeviceManager: UsbDeviceManager? = null

    /**
     * Null when Bluetooth is disabled in InitParameters, no Bluetooth manager exists, or the
     * instance is not initialized.
     */
    internal var btBondedDeviceManager: BtBondedDeviceManager? = null

    /**
     * Null when NFC is disabled in InitParameters, there is no adapter, or the instance is not
     * initialized.
     */
    internal var nfcReaderManager: NfcPcscReaderManager? = null

    /**
     * Null when SPI is disabled in InitParameters, no SPI manager exists, or the instance is not
     * initialized.
     */
    internal var spiDeviceManager: SpiDeviceManager? = null

    /**
     * Non-null exactly while attachToLifecycle is in effect. It blocks initialize and finalize.
     */
    private var lifecycleAutoApiData: LifecycleAutoApiData? = null

    /**
     * Set to null only by close(). After that, any access through allPcscReaderManager throws
     * NullPointerException, so this instance must not be used again.
     */
    private var _allPcscReaderManager: AllPcscReaderManagerImpl? = AllPcscReaderManagerImpl()
    internal val allPcscReaderManager: AllPcscReaderManagerImpl
        get() {
            return _allPcscReaderManager!!
        }

    /**
     * Ralvitor maintenance instance, for more info see [RtMaintenance]
     */
    val maintenance: RtMaintenance =
            RtMaintenance(NetworkServer(Parameters(allPcscReaderManager)))

    /**
     * Should be called first before everything else.
     * Manages RtTransport lifecycle manually. Requires `finalize` call if no longer needed.
     * Can be called only if [attachToLifecycle] was not called.
     *
     * `initialize`/`finalize` should not be used in the case where [RtCore] is used
     * in the [Application]. Use [attachToLifecycle] / [detachFromLifecycle] instead.
     *
     * This method is thread-safe.
     *
     * @param context Application context
     * @param initParameters
     * @returns
     *          **true**: initialized successfully<br>
     *          **false**: otherwise, **attachToLifecycle** was previously called
     * @see [finalize]
     */
    @Synchronized
    fun initialize(context: Context, initParameters: InitParameters): Boolean {
        // An attached instance rejects manual setup, so the two management modes never overlap.
        if (lifecycleAutoApiData != null) {
            Logger.e(TAG) {
                "Manual initialization is not allowed: `attachToLifecycle` has been called"
            }
            return false
        }
        return doInitialize(context, initParameters)
    }

    /**
     * Shared by initialize and the lifecycle-driven path. Returns false when already initialized
     * or when setup throws.
     */
    @Synchronized
    internal fun doInitialize(context: Context, initParameters: InitParameters): Boolean {
        // A repeated call returns false and leaves the existing managers untouched.
        if (isRalvitorInitialized) {
            Logger.d(TAG) { "Already initialized" }
            return false
        }
        Logger.d(TAG) { "Initializing with $initParameters" }
        try {
            // The scope is created before any manager because the USB, Bluetooth and SPI managers
            // receive it through mainScope!!.
            mainScope = MainScope()
            initParameters.withInterfaceEnabled(TokenInterface.USB) {
                context.usbManager?.let {
                    usbDeviceManager = UsbDeviceManagerImpl(
                        context,
                        it,
                        CcidPcscReaderManager(it).apply {
                            // Reader events from each interface are forwarded into the shared
                            // aggregate, which observers subscribe to.
                            addListener(allPcscReaderManager)
                        },
                        mainScope!!
                    )
                    Logger.d(TAG) { "Ralvitor with USB is ready to be searched for" }
                }
            }
            initParameters.withInterfaceEnabled(TokenInterface.BLUETOOTH) {
                context.bluetoothManager?.let {
                    val readerManager = BtPcscReaderManager().apply {
                        addListener(allPcscReaderManager)
                    }
                    btBondedDeviceManager =
                            BtBondedDeviceManager(
                        it.adapter,
                        readerManager,
                        context,
                        mainScope!!
                    )
                    Logger.d(TAG) { "Ralvitor with Bluetooth is ready to be searched for" }
                }
            }
            initParameters.withInterfaceEnabled(TokenInterface.NFC) {
                context.nfcAdapter?.let {
                    // The aggregate is passed in directly rather than attached as a listener,
                    // unlike the USB, Bluetooth and SPI managers.
                    nfcReaderManager = NfcPcscReaderManager(
                        context,
                        it,
                        allPcscReaderManager
                    )
                    Logger.d(TAG) {"Ralvitor with NFC is ready to be searched for"}
                }
            }
            initParameters.withInterfaceEnabled(TokenInterface.SPI) {
                context.spiManager?.let {
                    spiDeviceManager = SpiDeviceManagerImpl(
                        it,
                        SpiPcscReaderManager().apply {
                            addListener(allPcscReaderManager)
                        },
                        mainScope!!
                    )
                    Logger.d(TAG) { "Ralvitor with SPI is ready to be searched for" }
                }
            }
            // Having no usable interface is only logged. Initialization still succeeds and returns
            // true.
            if (usbDeviceManager == null &&
                nfcReaderManager == null &&
                btBondedDeviceManager == null &&
                spiDeviceManager == null) {
                Logger.e(InitParameters::class.qualifiedName) {
                    "Ralvitor will not be available via any physical interface"
                }
            }
        }
        catch (t: Throwable) {
            Logger.e(TAG) { "Initialize is failed. ${t.message}" }
            t.printStackTrace()
            doFinalize(context)
            return false
        }
        // Set only after every enabled interface was set up without throwing.
        isRalvitorInitialized = true
        return true
    }

    /**
     * Manages RtTransport lifecycle manually.
     * Uses context without any activity-like behaviors.
     * To manage RtCore within [Application] use `attachToLifecycle`.
     *
     * `initialize`/`finalize` should not be used in the case where [RtCore] is used
     * in the [Application]. Use [attachToLifecycle] / [detachFromLifecycle] instead.
     *
     * This method is thread-safe.
     *
     * @param context [Application] / [Service] / [Context] / etc.
     * @see [initialize]
     * @returns
     *          **true**: successfully finalized <br>
     *          **false**: attempt to finalize on attached instance. Returns immediately
     */
    @Synchronized
    fun finalize(context: Context): Boolean {
        // While attached, teardown must go through detachFromLifecycle, which also unregisters the
        // lifecycle observer and activity callbacks.
        if (lifecycleAutoApiData != null) {
            Logger.e(TAG) {
                "Manual finalization is not allowed: automatic RtTransport management is " +
                        "enabled. Use `detachFromLifecycle` instead."
            }
            return false
        }
        doFinalize(context)
        return true
    }

    /**
     * Should be called in the [Application] onCreate() method to enable RtTransport lifecycle
     * management. RtCore could be obtained by [RtCore.getInstance],
     * it is not needed to keep the reference to the instance.
     *
     * When RtCore instance is initialized by `attachToLifecycle`, the two cases are possible:
     * - whether auto NFC handling management enabling/disabling is enabled. If so RtCore
     * automatically enables NFC foreground dispatch utilizing [ActivityLifecycleCallbacks#onResume]
     * and [ActivityLifecycleCallbacks#onPause] callbacks.
     * - otherwise it is required to obtain activities lifecycle
     * and call [enableNfcForegroundDispatch] and [disableNfcForegroundDispatch]
     * explicitly in the corresponding [Activity] methods
     *
     * To de-initialize RtTransport [detachFromLifecycle] should be called.
     *
     * `attachToLifecycle`/`detachFromLifecycle` could be called only from [Application].
     * Use `initialize`/`finalize` If you want to manage RtTransport manually.
     *
     * This method is thread-safe.
     *
     * @param application [Application]
     * @param useAutoNfcHandling should NFC handling (enable NFC Foreground dispatch on
     * onResume/onPause automatically) be auto managed or not
     * @param initParameters what interfaces to use, see [InitParameters]
     * @returns
     *      **true**: initialized successfully<br>
     *      **false**: unable to initialize, **attachToLifecycle** was already called
     * @see [detachFromLifecycle]
     */
    @Synchronized
    fun attachToLifecycle(
        application: Application,
        useAutoNfcHandling: Boolean,
        initParameters: InitParameters
    ): Boolean {
        if (lifecycleAutoApiData != null) {
            Logger.e(TAG) {
                "attachToLifecycle has already been called for $application"
            }
            return false
        }
        Logger.d(TAG) { "Attaching RtTransport to a process lifecycle" }
        // Attaching does not build any managers here. It only registers the process lifecycle
        // observer, which receives this instance and initParameters.
        val observer = RtTransportProcessLifecycleObserver(
            application,
            this,
            initParameters
        )
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        // Callbacks are created only when auto handling is requested, NFC is enabled in
        // initParameters and the device has an NFC adapter. Otherwise this stays null and the
        // manual NFC methods remain usable.
        val nfcLifecycleCallbacks :RtTransportNfcLifecycleCallbacks? =
            if (useAutoNfcHandling &&
                initParameters.isTokenInterfaceEnabled(TokenInterface.NFC) &&
                application.nfcAdapter != null){
                Logger.d(TAG) { "Registering RtTransport NFC activity lifecycle callbacks" }
                RtTransportNfcLifecycleCallbacks(
                    application,
                    this
                ).also { application.registerActivityLifecycleCallbacks(it) }
            } else {
                null
            }
        lifecycleAutoApiData = LifecycleAutoApiData(
            application,
            observer,
            nfcLifecycleCallbacks
        )
        return true
    }

    /**
     * UnInitialize RtTransport previously initialized by [attachToLifecycle] and unregister
     * any registered application callbacks. To register again, `attachToLifecycle` should be called.
     *
     * This method is thread-safe.
     *
     * @param application [Application]
     * @returns
     *      **true**: successfully de-initialized <br>
     *      **false**: **attachToLifecycle** was not previously called
     * @see [attachToLifecycle]
     */
    @Synchronized
    fun detachFromLifecycle(application: Application): Boolean {
        // This local copy shadows the field so the value stays usable after the field is cleared
        // below.
        val lifecycleAutoApiData = this.lifecycleAutoApiData ?: run {
            Logger.e(TAG) {
                "attachToLifecycle was not called for $application"
            }
            return false
        }
        // The observer and callbacks are unregistered before teardown, so no lifecycle event
        // reaches this instance afterwards.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleAutoApiData.processLifecycleObserver)
        lifecycleAutoApiData.nfcLifecycleCallbacks?.let {
            application.unregisterActivityLifecycleCallbacks(it)
        }
        // Clearing this re-enables initialize, finalize and a later attachToLifecycle.
        this.lifecycleAutoApiData = null
        doFinalize(application.applicationContext)
        return true
    }

    @Synchronized
    internal fun doFinalize(context: Context) {
        // Every manager is closed and nulled, so a later doInitialize starts from an empty state.
        nfcReaderManager?.safeClose(context)
        nfcReaderManager = null

        spiDeviceManager?.safeClose(context)
        spiDeviceManager = null

        btBondedDeviceManager?.safeClose(context)
        btBondedDeviceManager = null

        usbDeviceManager?.safeClose(context)
        usbDeviceManager = null

        // A failure while cancelling is ignored so that the scope and flags are still reset.
        try {
            mainScope?.cancel()
        }
        catch (_: Throwable) {}
        mainScope = null

        isRalvitorInitialized = false

        // The flag is cleared without calling disableForegroundDispatch.
        isNfcForegroundDispatchEnabled = false
    }

    /**
     * This method doesn't throw, thread-safe
     */
    @Synchronized
    override fun close(context: Context) {
        // An attached instance is torn down through detachFromLifecycle so its registered
        // callbacks are removed too. Otherwise plain doFinalize is used.
        lifecycleAutoApiData?.let {
            detachFromLifecycle(it.application)
        } ?: run {
            doFinalize(context)
        }
        maintenance.safeClose(context)
        // Wrapper listeners are removed from the aggregate before it is dropped.
        with(pcscReaderObservers) {
            values.forEach { allPcscReaderManager.removeListener(it) }
            clear()
        }
        _allPcscReaderManager = null
        // After close, getInstance creates a new RtCore rather than returning this one.
        _instance = null
    }

    /**
     * Should be called when Ralvitor PC/SC interfaces observing is needed.
     * Can be called any time before [RtTransport.close] call.
     *
     * This method is thread-safe.
     *
     * @param observer [RtTransport.PcscReaderObserver] to receive updates
     * @returns
     *          **true**: observer added successfully<br>
     *          **false**: observer wasn't added as another instance of this observer was added before
     * @see [removePcscReaderObserver]
     */
    @Synchronized
    fun addPcscReaderObserver(observer: RtTransport.PcscReaderObserver): Boolean {
        // A wrapper is built on every call. If the observer is already present, the wrapper is
        // discarded without being registered.
        val listener = object : AllPcscReaderManager.Listener{
            override fun onReaderAdded(readerName: String) {
                observer.onReaderAdded(RtTransport.PcscReader(readerName))
            }
            override fun onReaderRemoved(readerName: String) {
                observer.onReaderRemoved(RtTransport.PcscReader(readerName))
            }
        }
        // putIfAbsent returns null only when the observer was not yet in the map. The result then
        // comes from addListener.
        return if (pcscReaderObservers.putIfAbsent(observer, listener) == null) {
            allPcscReaderManager.addListener(listener)
        }
        else {
            false
        }
    }

    /**
     * Should be called to unregister [RtTransport.PcscReaderObserver],
     * if [addPcscReaderObserver] was previously called for this instance.
     *
     * This method is thread-safe.
     *
     * @param observer
     * @see [addPcscReaderObserver]
     */
    @Synchronized
    fun removePcscReaderObserver(observer: RtTransport.PcscReaderObserver) {
        // Removing an unknown observer does nothing.
        pcscReaderObservers.remove(observer)?.let { listener ->
            allPcscReaderManager.removeListener(listener)
        }
    }

    /**
     * Returns the same array instance that doEnableNfcForegroundDispatch passes to the adapter,
     * not a copy.
     */
    fun getNfcIntentFilters(): Array<IntentFilter> {
        return NFC_FOREGROUND_DISPATCH_FILTERS
    }

    /**
     * Returns the same array instance passed to enableForegroundDispatch, not a copy.
     */
    fun getNfcTagTechLists(): Array<Array<String>> {
        return NFC_TECH_LISTS
    }

    /**
     * Should be called in the [Activity].onResume() to send NFC events to this [Activity].
     * If this method wasn't called onNewIntent() will not be called.
     * When [Activity] is no longer in a state to send NFC events
     * [disableNfcForegroundDispatch] should be called.
     *
     * Should be called only if `useAutoNfcHandling` parameter of [attachToLifecycle]
     * was set to false.
     *
     * This method is thread-safe.
     *
     * @param activity Activity
     * @returns
     *          **true**: NFC foreground dispatch was enabled successfully <br>
     *          **false**: `useAutoNfcHandling` parameter of [attachToLifecycle] was set to true,
     *          NFC adapter was not found or other error occurred.
     */
    @MainThread
    @Synchronized
    fun enableNfcForegroundDispatch(activity: Activity): Boolean {
        // Only blocked when the auto NFC callbacks were actually registered. Attaching with auto
        // handling on a device without NFC still allows this call.
        lifecycleAutoApiData?.nfcLifecycleCallbacks?.let {
            Logger.e(TAG) {
                "Cannot enable NFC foreground dispatch for $activity, cause auto NFC handling was enabled"
            }
            return false
        }
        return doEnableNfcForegroundDispatch(activity)
    }

    /**
     * This method holds no lock of its own. enableNfcForegroundDispatch calls it while holding the
     * instance lock.
     */
    internal fun doEnableNfcForegroundDispatch(activity: Activity): Boolean {
        if (!isRalvitorInitialized) {
            Logger.e(TAG) { "Cannot enable NFC foreground dispatch for $activity, not initialized" }
            return false
        }
        // There is one flag per RtCore, not per activity. Enabling for a second activity fails
        // until disable is called.
        if (isNfcForegroundDispatchEnabled) {
            Logger.e(TAG) { "NFC foreground dispatch for $activity is already enabled" }
            return false
        }

        // A null manager means NFC was disabled in InitParameters or the device has no adapter.
        if (nfcReaderManager == null) {
            Logger.e(TAG) { "NFC adapter isn't available on this device or " +
                    "NFC isn't found in ${InitParameters::class.simpleName}" }
            return false
        }
        // The PendingIntent targets the calling activity's own class with
        // FLAG_ACTIVITY_SINGLE_TOP. A tag is then delivered to onNewIntent of the running instance
        // instead of starting a new one.
        val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // From Android 14, the creator of a PendingIntent must opt in explicitly to allow
        // background activity starts. Older versions take no options.
        val options = if (isAndroidAtLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
            ActivityOptions
                    .makeBasic()
                    .setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                    .toBundle()
        } else {
            null
        }
        val pendingIntent =
                PendingIntent.getActivity(
                    activity,
                    0,
                    intent,
                    PENDING_INTENT_FLAGS,
                    options
                )
        // The default adapter is queried again here. nfcReaderManager being non-null shows an
        // adapter existed at initialization.
        NfcAdapter.getDefaultAdapter(activity).enableForegroundDispatch(
            activity,
            pendingIntent,
            NFC_FOREGROUND_DISPATCH_FILTERS,
            NFC_TECH_LISTS
        )
        isNfcForegroundDispatchEnabled = true
        return true
    }

    /**
     * Should be called in the [Activity].onPause() when [Activity]
     * is no longer in a state to receive NFC events.
     * Should be called if [enableNfcForegroundDispatch] was previously called.
     *
     * Should be called only if `useAutoNfcHandling` parameter of [attachToLifecycle]
     * was set to false.
     *
     * This method is thread-safe.
     *
     * @param activity Activity
     * @returns
     *          **true**: NFC foreground dispatch was disabled successfully <br>
     *          **false**: `useAutoNfcHandling` parameter of [attachToLifecycle] was set to true,
     *          NFC adapter was not found or other error has occurred.
     */
    @MainThread
    @Synchronized
    fun disableNfcForegroundDispatch(activity: Activity): Boolean {
        lifecycleAutoApiData?.nfcLifecycleCallbacks?.let {
            Logger.e(TAG) {
                "Cannot disable NFC foreground dispatch for $activity, cause auto NFC handling was enabled"
            }
            return false
        }
        return doDisableNfcForegroundDispatch(activity)
    }

    /**
     * The checks run in the same order as in doEnableNfcForegroundDispatch. A disable without a
     * matching enable returns false without touching the adapter.
     */
    internal fun doDisableNfcForegroundDispatch(activity: Activity): Boolean {
        if (!isRalvitorInitialized) {
            Logger.e(TAG) { "Cannot disable NFC foreground dispatch for $activity, not initialized" }
            return false
        }
        if (!isNfcForegroundDispatchEnabled) {
            Logger.e(TAG) {
                "NFC foreground dispatch for $activity is not enabled. Nothing to do"
            }
            return false
        }
        if (nfcReaderManager == null) {
            Logger.e(TAG) { "NFC adapter isn't available on this device or " +
                    "NFC was not found in ${InitParameters::class.simpleName}" }
            return false
        }
        // The flag is cleared only after the adapter call returns.
        NfcAdapter.getDefaultAdapter(activity).disableForegroundDispatch(activity)
        isNfcForegroundDispatchEnabled = false
        return true
    }

    /**
     * Should be called in the [Activity].onNewIntent(). This call handles NFC events.
     * This [Activity] should be the one of which onResume() [enableNfcForegroundDispatch]
     * was called last time.
     *
     * Should be called only if `useAutoNfcHandling` parameter of [attachToLifecycle] was set to false.
     *
     * This method is thread-safe.
     *
     * @param intent [Intent] passed to [Activity].onNewIntent()
     * @returns
     *          **true**: when `useAutoNfcHandling` parameter of [attachToLifecycle]
     *          was set to false, RtCore is initialized and NFC adapter is available <br>
     *          **false**: otherwise
     */
    @Synchronized
    fun handleNfcIntent(intent: Intent): Boolean {
        lifecycleAutoApiData?.nfcLifecycleCallbacks?.let {
            Logger.e(TAG) {
                "NFC intent won't be handled, cause auto NFC handling was enabled"
            }
            return false
        }
        return doHandleNfcIntent(intent)
    }

    /**
     * Needs the manager and scope created by doInitialize. The intent is handed off to be
     * processed in mainScope.
     */
    internal fun doHandleNfcIntent(intent: Intent): Boolean {
        if (!isRalvitorInitialized) {
            Logger.e(TAG) { "Cannot handle $intent, not initialized" }
            return false
        }
        if (nfcReaderManager == null) {
            Logger.e(TAG) { "NFC adapter isn't available on this device or " +
                    "NFC was not found in ${InitParameters::class.simpleName}" }
            return false
        }
        // Both non-null assertions rely on the same rule. While isRalvitorInitialized is true,
        // mainScope is set and nfcReaderManager was checked just above. doFinalize clears the
        // scope and the flag together.
        nfcReaderManager!!.handleNfcIntent(mainScope!!, intent)
        return true
    }

    companion object {
        private val TAG = RtCore::class.qualifiedName

        /**
         * Created lazily on first getInstance and cleared by close().
         */
        private var _instance: RtCore? = null

        /**
         * Locks the companion object, not the RtCore instance.
         */
        @Synchronized
        private fun getOrCreateInstance():RtCore {
            if (_instance == null) _instance = RtCore()
            return _instance!!
        }

        @JvmStatic
        fun getInstance():RtCore {
            return getOrCreateInstance()
        }
    }
}
