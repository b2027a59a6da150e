/*
 * Runs the sing-box core inside the Android VPN service, reaching the Libbox library only through
 * reflection, so a missing library is reported through onError instead of failing at class load.
 * start() prepares Libbox directories, builds a dynamic proxy that stands in for the core's
 * PlatformInterface, then creates and starts the core service. The core then calls back through
 * that proxy to open the TUN device, protect sockets, write logs and watch the default network.
 * Three fields hold shared state: the core service object, the established TUN descriptor and the
 * registered network callback. stop() releases all three, and start() also calls it when startup
 * fails.
 */
package ltd.nexusvpn.mobile.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.NetworkInterface

class SingboxBridge(private val vpnService: NexusVpnService) {
    private val TAG = "NexusSingboxBridge"
    /**
     * Core service object returned by Libbox.newService; the reflective start and close calls are
     * looked up on its runtime class.
     */
    private var serviceInstance: Any? = null
    /**
     * Descriptor built by openAndroidTun and kept here so stop() can close it; the core itself
     * only receives the raw int fd.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Callback registered by the default-interface monitor; null means
     * stopPlatformInterfaceMonitor has nothing to unregister.
     */
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Probes by loading the class by name: a ClassNotFoundException maps to false, while any other
     * loading error propagates to the caller.
     */
    fun isNativeLibAvailable(): Boolean {
        return try {
            Class.forName("io.nekohasekai.libbox.Libbox")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Both callbacks run synchronously on the calling thread. Any exception thrown while starting,
     * including one thrown from onConnected itself, leads to stop() and then onError.
     */
    fun start(
        configJson: String,
        onConnected: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Returns before any state is created, so no stop() is needed on this path.
        if (!isNativeLibAvailable()) {
            Log.e(TAG, "libcore / Libbox native core is not found in classpath.")
            onError(IllegalStateException("Sing-box 核心原生库未加载，请检查 AAR 依赖"))
            return
        }

        try {
            val libboxClass = Class.forName("io.nekohasekai.libbox.Libbox")
            val platformInterfaceClass = Class.forName("io.nekohasekai.libbox.PlatformInterface")

            // Initialize Libbox with filesDir, workingDir, and temporaryPath
            val filesDirPath = vpnService.filesDir.absolutePath
            val workingDir = File(filesDirPath, "singbox")
            // The mkdirs result is ignored, so an existing directory is simply reused.
            workingDir.mkdirs()
            val workingDirPath = workingDir.absolutePath
            val tempPath = vpnService.cacheDir.absolutePath
            
            // Setup errors, including a missing method signature, are only logged; startup
            // continues, and a real problem then surfaces from newService or start.
            try {
                val setupMethod = libboxClass.getMethod("setup", String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType)
                setupMethod.invoke(null, filesDirPath, workingDirPath, tempPath, false)
            } catch (e: Throwable) {
                Log.w(TAG, "Libbox.setup() notice: ${e.message}")
            }

            // Create implementation of PlatformInterface via reflection dynamic proxy
            val platformInterface = Proxy.newProxyInstance(
                platformInterfaceClass.classLoader,
                arrayOf(platformInterfaceClass),
                InvocationHandler { proxy, method, args ->
                    if (method.declaringClass == Any::class.java) {
                        // Object methods are answered here without reaching
                        // handlePlatformCallback, so the proxy compares by identity and prints a
                        // fixed name.
                        when (method.name) {
                            "equals" -> proxy === args?.get(0)
                            "hashCode" -> System.identityHashCode(proxy)
                            "toString" -> "SingboxPlatformInterfaceProxy"
                            else -> defaultReturnValue(method.returnType)
                        }
                    } else {
                        // A failing callback returns the return type's zero, false or null value
                        // to the core instead of letting the exception leave the proxy.
                        try {
                            handlePlatformCallback(method, args)
                        } catch (e: Throwable) {
                            Log.e(TAG, "Exception in platform callback: ${method.name}", e)
                            defaultReturnValue(method.returnType)
                        }
                    }
                }
            )

            // Call Libbox.newService(configJson, platformInterface)
            val newService = libboxClass.getMethod("newService", String::class.java, platformInterfaceClass)
            // Errors raised inside newService, such as a rejected config, arrive wrapped in
            // InvocationTargetException and are unwrapped in the catch below.
            serviceInstance = newService.invoke(null, configJson, platformInterface)

            // Start core engine
            val startMethod = serviceInstance!!.javaClass.getMethod("start")
            startMethod.invoke(serviceInstance)

            Log.i(TAG, "Real Sing-box native core successfully started and routing traffic!")
            onConnected()
        } catch (e: Throwable) {
            // Reflection wraps whatever the invoked method throws. Unwrapping hands the core's own
            // error to the log and to onError; for example, a newService failure reaches onError
            // as that exception rather than as the wrapper.
            val targetException = if (e is InvocationTargetException && e.targetException != null) {
                e.targetException
            } else {
                e
            }
            // Tries message, then localizedMessage, then a fixed text, so the log line is never
            // empty.
            val message = targetException?.message ?: targetException?.localizedMessage ?: "Sing-box 核心初始化失败"
            Log.e(TAG, "Failed to start Sing-box core: $message", targetException)
            // Runs before onError so that any service, TUN or monitor created before the failure
            // is released.
            stop()
            onError(targetException)
        }
    }

    /**
     * Dispatches on the method name alone, ignoring parameter types. Any name not listed falls
     * through to defaultReturnValue, so unknown boolean queries answer false and unknown object
     * queries answer null.
     */
    private fun handlePlatformCallback(method: Method, args: Array<out Any?>?): Any? {
        return when (method.name) {
            "autoDetectInterfaceControl", "protect" -> {
                // A missing or non-numeric first argument gives -1, which skips protect.
                val fd = (args?.get(0) as? Number)?.toInt() ?: -1
                if (fd > 0) {
                    // VpnService.protect makes this socket bypass the VPN, so the core's own
                    // outbound traffic does not loop back into the TUN.
                    val protected = vpnService.protect(fd)
                    Log.d(TAG, "Socket protect($fd) -> $protected")
                    vpnService.broadcastLog("debug", "Socket protect($fd) -> $protected")
                }
                // The boolean-returning variant always gets true, whatever protect returned; the
                // void variant gets null.
                if (method.returnType == Boolean::class.javaPrimitiveType) true else null
            }
            "openTun" -> {
                val tunOptions = args?.get(0)
                Log.i(TAG, "Sing-box requested openTun($tunOptions)")
                // Returns the TUN fd, or -1 on failure, boxed back to the core.
                openAndroidTun(tunOptions)
            }
            "writeLog" -> {
                // A null first argument produces an empty log line rather than an exception.
                val message = args?.get(0)?.toString() ?: ""
                Log.i("SingboxCore", message)
                vpnService.broadcastLog("core", message)
                null
            }
            "usePlatformInterfaceGetter" -> false
            "underNetworkExtension" -> false
            "useProcFS" -> false
            "readWIFIState" -> {
                // The state is built from empty strings rather than the real Wi-Fi details; any
                // reflection failure yields null.
                try {
                    val libboxClass = Class.forName("io.nekohasekai.libbox.Libbox")
                    val newWIFIState = libboxClass.getMethod("newWIFIState", String::class.java, String::class.java)
                    newWIFIState.invoke(null, "", "")
                } catch (e: Throwable) {
                    null
                }
            }
            "usePlatformDefaultInterfaceMonitor" -> true
            "startDefaultInterfaceMonitor" -> {
                val listener = args?.get(0)
                Log.i(TAG, "Sing-box requested startDefaultInterfaceMonitor")
                // The listener is the core's object that receives updateDefaultInterface calls.
                startPlatformInterfaceMonitor(listener)
                null
            }
            "closeDefaultInterfaceMonitor" -> {
                Log.i(TAG, "Sing-box requested closeDefaultInterfaceMonitor")
                // Unregisters the network callback; this is harmless when none is registered.
                stopPlatformInterfaceMonitor()
                null
            }
            "usePlatformAutoDetectInterfaceControl" -> true
            "clearDNSCache" -> null
            else -> defaultReturnValue(method.returnType)
        }
    }

    /**
     * Reports the current network at once, then again on each default-network change. It returns
     * silently when the listener is null or ConnectivityManager is unavailable.
     */
    private fun startPlatformInterfaceMonitor(listener: Any?) {
        listener ?: return
        try {
            val connectivityManager = vpnService.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            // A listener without this method throws here, which is logged below before any
            // callback is registered.
            val updateDefaultInterfaceMethod = listener.javaClass.getMethod("updateDefaultInterface", String::class.java, Int::class.javaPrimitiveType)

            // Notify initial state
            notifyCurrentInterface(connectivityManager, updateDefaultInterfaceMethod, listener, null)

            // Monitor default network changes
            val callback = object : ConnectivityManager.NetworkCallback() {
                // Passes the new network so notifyCurrentInterface binds to it instead of
                // re-reading activeNetwork.
                override fun onAvailable(network: Network) {
                    Log.i(TAG, "Network became available: $network (Roaming auto-healing triggered)")
                    vpnService.broadcastLog("info", "检测到物理网络变更，已自愈重绑底层网络接口")
                    notifyCurrentInterface(connectivityManager, updateDefaultInterfaceMethod, listener, network)
                }

                // Link changes such as a new interface name on the same network re-send the name
                // and index.
                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                    notifyCurrentInterface(connectivityManager, updateDefaultInterfaceMethod, listener, network)
                }

                override fun onLost(network: Network) {
                    Log.i(TAG, "Network lost: $network")
                    vpnService.broadcastLog("warn", "物理网络断开，等待网络连接恢复...")
                    // The core is told name "" and index 0, the same values notifyCurrentInterface
                    // sends when no network exists; errors here are dropped.
                    try {
                        // Update updateDefaultInterface with empty values when disconnected
                        updateDefaultInterfaceMethod.invoke(listener, "", 0)
                        // Null clears the explicit underlying network that notifyCurrentInterface
                        // set.
                        vpnService.setUnderlyingNetworks(null)
                    } catch (e: Throwable) {
                    }
                }
            }
            // Stored before registering so stopPlatformInterfaceMonitor can find it.
            defaultNetworkCallback = callback
            // Tracks the system default network; the callbacks run on a ConnectivityManager
            // thread, not the caller's.
            connectivityManager.registerDefaultNetworkCallback(callback)
            Log.i(TAG, "Successfully registered platform default interface monitor")
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to start default interface monitor", e)
        }
    }

    /**
     * Calling this twice is harmless: the second call sees a null field. The field is cleared only
     * after unregister returns, so a throwing unregister leaves it set.
     */
    private fun stopPlatformInterfaceMonitor() {
        try {
            val callback = defaultNetworkCallback
            if (callback != null) {
                val connectivityManager = vpnService.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                connectivityManager?.unregisterNetworkCallback(callback)
                defaultNetworkCallback = null
                Log.i(TAG, "Successfully unregistered platform default interface monitor")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Notice stopping default interface monitor: ${e.message}")
        }
    }

    /**
     * Uses the network passed in, or activeNetwork when null, as on the initial call. It binds
     * that network as the VPN's underlying network, resolves the interface name through
     * LinkProperties and the index through NetworkInterface, then calls the listener. For example,
     * a network on "wlan0" with index 30 gives updateDefaultInterface("wlan0", 30), and no network
     * gives ("", 0).
     */
    private fun notifyCurrentInterface(
        connectivityManager: ConnectivityManager,
        updateDefaultInterfaceMethod: Method,
        listener: Any,
        initialNetwork: Network?
    ) {
        try {
            val network = initialNetwork ?: connectivityManager.activeNetwork
            if (network != null) {
                try {
                    // A failure to bind is logged and the core is still notified.
                    vpnService.setUnderlyingNetworks(arrayOf(network))
                    Log.i(TAG, "Updated VPN underlying network to: $network")
                } catch (e: Exception) {
                    Log.w(TAG, "setUnderlyingNetworks notice: ${e.message}")
                }
            }
            val linkProperties = if (network != null) {
                connectivityManager.getLinkProperties(network)
            } else null
            val interfaceName = linkProperties?.interfaceName ?: ""
            val interfaceIndex = if (interfaceName.isNotEmpty()) {
                try {
                    // An unknown interface name gives null here and therefore index 0.
                    NetworkInterface.getByName(interfaceName)?.index ?: 0
                } catch (e: Exception) {
                    0
                }
            } else 0
            Log.i(TAG, "Notifying default interface to Sing-box: $interfaceName (index: $interfaceIndex)")
            updateDefaultInterfaceMethod.invoke(listener, interfaceName, interfaceIndex)
        } catch (e: Throwable) {
            Log.w(TAG, "Error updating default interface: ${e.message}")
        }
    }

    /**
     * Proxy handlers must not return null for a primitive return type, because the proxy would
     * then throw NullPointerException. This table supplies the zero value for each primitive and
     * null for everything else.
     */
    private fun defaultReturnValue(returnType: Class<*>): Any? {
        return when (returnType) {
            Boolean::class.javaPrimitiveType -> false
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Float::class.javaPrimitiveType -> 0f
            Double::class.javaPrimitiveType -> 0.0
            Byte::class.javaPrimitiveType -> 0.toByte()
            Short::class.javaPrimitiveType -> 0.toShort()
            Char::class.javaPrimitiveType -> 0.toChar()
            else -> null
        }
    }

    /**
     * Builds the TUN from the core's TunOptions through reflection and returns the raw fd, or -1.
     * Reading the options is best-effort: an exception stops the reading, but entries already
     * applied stay on the builder, and fallbacks then fill in the address and DNS.
     */
    private fun openAndroidTun(tunOptions: Any?): Int {
        try {
            val builder = vpnService.Builder()
                .setSession("Nexus VPN")

            try {
                // Excludes this app's own package from the VPN, so all of its traffic, including
                // the core's sockets, bypasses the tunnel.
                builder.addDisallowedApplication(vpnService.packageName)
                Log.i(TAG, "Successfully disallowed ${vpnService.packageName} from VPN to avoid loops")
            } catch (e: Exception) {
                Log.w(TAG, "addDisallowedApplication warning: ${e.message}")
            }

            // These flags make each fallback below apply only when the core supplied nothing
            // usable.
            var isAddressAdded = false
            var isDnsAdded = false

            if (tunOptions != null) {
                try {
                    // 1. Get MTU
                    val mtuMethod = tunOptions.javaClass.getMethod("getMTU")
                    // A null or non-numeric MTU becomes 1500; zero or a negative value skips
                    // setMtu and leaves the builder's default.
                    val mtuValue = (mtuMethod.invoke(tunOptions) as? Number)?.toInt() ?: 1500
                    if (mtuValue > 0) {
                        builder.setMtu(mtuValue)
                    }

                    // 2. Get Inet4Address list to configure IPv4 addresses
                    val getInet4AddressMethod = tunOptions.javaClass.getMethod("getInet4Address")
                    // The result is an iterator-like object, walked with reflective hasNext and
                    // next calls; a non-true hasNext result ends the loop.
                    val inet4AddressIterator = getInet4AddressMethod.invoke(tunOptions)
                    if (inet4AddressIterator != null) {
                        val hasNextMethod = inet4AddressIterator.javaClass.getMethod("hasNext")
                        val nextMethod = inet4AddressIterator.javaClass.getMethod("next")

                        while (hasNextMethod.invoke(inet4AddressIterator) == true) {
                            val prefix = nextMethod.invoke(inet4AddressIterator)
                            if (prefix != null) {
                                val addressMethod = prefix.javaClass.getMethod("address")
                                val prefixLengthMethod = prefix.javaClass.getMethod("prefix")
                                
                                // Read as local variables to allow independent smart casting
                                val addr = addressMethod.invoke(prefix) as? String
                                val pfx = (prefixLengthMethod.invoke(prefix) as? Number)?.toInt()
                                
                                // Entries with an empty address or a non-numeric prefix are
                                // skipped. An address the builder rejects throws and ends all
                                // option reading through the catch below.
                                if (addr != null && addr.isNotEmpty() && pfx != null) {
                                    builder.addAddress(addr, pfx)
                                    Log.i(TAG, "Added TUN IPv4 Address: $addr/$pfx")
                                    isAddressAdded = true
                                }
                            }
                        }
                    }

                    // 3. Get Inet4RouteAddress list for custom routes
                    val getInet4RouteAddressMethod = tunOptions.javaClass.getMethod("getInet4RouteAddress")
                    val inet4RouteIterator = getInet4RouteAddressMethod.invoke(tunOptions)
                    if (inet4RouteIterator != null) {
                        val hasNextMethod = inet4RouteIterator.javaClass.getMethod("hasNext")
                        val nextMethod = inet4RouteIterator.javaClass.getMethod("next")

                        while (hasNextMethod.invoke(inet4RouteIterator) == true) {
                            val prefix = nextMethod.invoke(inet4RouteIterator)
                            if (prefix != null) {
                                val addressMethod = prefix.javaClass.getMethod("address")
                                val prefixLengthMethod = prefix.javaClass.getMethod("prefix")
                                
                                val addr = addressMethod.invoke(prefix) as? String
                                val pfx = (prefixLengthMethod.invoke(prefix) as? Number)?.toInt()
                                
                                // Routes are not tracked by a flag, because the default route is
                                // added unconditionally afterwards.
                                if (addr != null && addr.isNotEmpty() && pfx != null) {
                                    builder.addRoute(addr, pfx)
                                    Log.i(TAG, "Added TUN IPv4 Route: $addr/$pfx")
                                }
                            }
                        }
                    }

                    // 4. Get DNS Server Address
                    val getDNSServerAddressMethod = tunOptions.javaClass.getMethod("getDNSServerAddress")
                    val dnsAddr = getDNSServerAddressMethod.invoke(tunOptions) as? String
                    // Only one DNS server is read from the options.
                    if (!dnsAddr.isNullOrEmpty()) {
                        builder.addDnsServer(dnsAddr)
                        Log.i(TAG, "Added TUN DNS Server from core: $dnsAddr")
                        isDnsAdded = true
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "Failed to inspect TunOptions via reflection: ${e.message}")
                }
            }

            // Fallback to default Sing-box tun settings if no address or dns was configured to ensure all system traffic is routed
            if (!isAddressAdded) {
                // Used only when no core address was accepted.
                builder.addAddress("172.19.0.1", 28)
            }

            try {
                // Added on every path, on top of any core routes, so all IPv4 traffic enters the
                // TUN.
                builder.addRoute("0.0.0.0", 0)
                Log.i(TAG, "Ensured default route 0.0.0.0/0 added to Android VpnService")
            } catch (e: Exception) {
                Log.w(TAG, "addRoute 0.0.0.0/0 notice: ${e.message}")
            }
            // The virtual DNS address is added only when the core gave none.
            if (!isDnsAdded) {
                builder.addDnsServer("172.19.0.2")
                Log.i(TAG, "Ensured default Sing-box virtual DNS 172.19.0.2 added to Android VpnService")
            }

            // establish() returns null when the app is not, or is no longer, prepared as the VPN;
            // the reference is kept so stop() can close it.
            vpnInterface = builder.establish()
            if (vpnInterface == null) {
                Log.e(TAG, "VpnService.Builder.establish() returned null! The VPN authorization may have been revoked or is in conflict.")
                return -1
            }
            // Only the int is handed to the core, while this object keeps the descriptor open
            // until stop().
            val fd = vpnInterface!!.fd
            Log.i(TAG, "Android TUN Interface successfully established with FD: $fd")
            return fd
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to establish TUN interface", e)
            return -1
        }
    }

    /**
     * Tears down in order: the monitor, then the core, then the TUN. Each step has its own try, so
     * a failure in one still lets the next run. Calling it again finds null fields and does
     * nothing further.
     */
    fun stop() {
        stopPlatformInterfaceMonitor()
        try {
            serviceInstance?.let {
                val closeMethod = it.javaClass.getMethod("close")
                closeMethod.invoke(it)
            }
            // Reached only when close succeeds; if close throws, the reference is kept.
            serviceInstance = null
        } catch (e: Throwable) {
            Log.w(TAG, "Notice closing Sing-box instance: ${e.message}")
        }
        try {
            // Closing the descriptor releases the TUN interface on the Android side.
            vpnInterface?.close()
            vpnInterface = null
            Log.i(TAG, "Sing-box core and TUN successfully closed.")
        } catch (e: Throwable) {
            Log.w(TAG, "Notice closing TUN interface: ${e.message}")
        }
    }
}
