/* Stand-in for the sing-box core's platform interface: the callbacks SingboxBridge answers. */
package io.nekohasekai.libbox;

/**
 * The real libbox interface declares more callbacks than these, such as findConnectionOwner.
 */
public interface PlatformInterface {
    boolean autoDetectInterfaceControl(int fd);

    int openTun(TunOptions options);

    void writeLog(String message);

    boolean usePlatformInterfaceGetter();

    boolean underNetworkExtension();

    boolean useProcFS();

    Libbox.WIFIState readWIFIState();

    boolean usePlatformDefaultInterfaceMonitor();

    void startDefaultInterfaceMonitor(DefaultInterfaceListener listener);

    void closeDefaultInterfaceMonitor(DefaultInterfaceListener listener);

    boolean usePlatformAutoDetectInterfaceControl();

    void clearDNSCache();

    interface DefaultInterfaceListener {
        void updateDefaultInterface(String name, int index);
    }
}
