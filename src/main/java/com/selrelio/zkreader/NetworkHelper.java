/*
 * Picks the first Wi-Fi or Ethernet network the ConnectivityManager reports and caches it for two
 * seconds. On API levels accepted by ApiLevels.isModernApi, it also binds the whole process to
 * that network. init stores the application context, registers change callbacks and runs a first
 * selection; until it runs with a non-null context, every lookup finds no ConnectivityManager and
 * returns null, false or -1. Each network callback clears the cache, reselects, and tells the
 * weakly held listener whether a network was found. Sockets and URL connections go through the
 * selected network, and openConnection can fall back to a network chosen by findBestNetwork.
 */
package com.selrelio.zkreader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import unnamed.ApiLevels;

/** يختار شبكة Wi-Fi أو Ethernet ويربط بها العملية والمقابس والاتصالات. */
public abstract class NetworkHelper {
    /**
     * Holds the application context rather than the caller's, so a passed Activity is not retained
     * by this static field.
     */
    public static Context appContext;
    /**
     * Holds the ConnectionListener weakly, so registering it does not keep it alive; once it is
     * collected, notifications stop silently.
     */
    public static WeakReference listener;
    /**
     * Cached result of findUsableNetwork, served for 2000 ms after networkCheckedAt.
     */
    public static Network boundNetwork;
    public static long networkCheckedAt;
    /**
     * The network last passed successfully to ConnectivityManager.bindProcessToNetwork, used to
     * skip rebinding to the same one.
     */
    public static Network processNetwork;
    /**
     * Guards against registering the callbacks more than once.
     */
    public static boolean callbacksRegistered;

    public static void onNetworkChange() {
        invalidateNetwork();
    }

    public static void init(Context context) {
        if (context != null) appContext = context.getApplicationContext();
        registerCallbacks();
        findUsableNetwork();
    }

    public static ConnectivityManager getConnectivityManager() {
        if (appContext == null) return null;
        try {
            return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Throwable t) { return null; }
    }

    /**
     * Synchronized so concurrent init calls cannot both pass the flag check. One callback is
     * registered for both a Wi-Fi request and an Ethernet request, and every availability, loss or
     * link change on either triggers invalidateNetwork.
     */
    public static synchronized void registerCallbacks() {
        if (callbacksRegistered) return;
        ConnectivityManager cm = getConnectivityManager();
        if (cm == null) return;
        try {
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                public void onAvailable(Network network) { NetworkHelper.onNetworkChange(); }
                public void onLost(Network network) { NetworkHelper.onNetworkChange(); }
                public void onLinkPropertiesChanged(Network network, LinkProperties props) { NetworkHelper.onNetworkChange(); }
            };
            cm.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(
                NetworkCapabilities.TRANSPORT_WIFI).build(), callback);
            cm.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(
                NetworkCapabilities.TRANSPORT_ETHERNET).build(), callback);
            callbacksRegistered = true;
        } catch (Throwable t) { callbacksRegistered = false; }
    }

    public static void invalidateNetwork() {
        // Clearing both cache fields forces findUsableNetwork to rescan instead of returning the
        // cached network.
        boundNetwork = null;
        networkCheckedAt = 0L;
        // connected is true when any Wi-Fi or Ethernet network remains after the rescan, not
        // necessarily the one that changed.
        notifyListener(findUsableNetwork() != null);
    }

    public static void setListener(ConnectionListener value) {
        listener = (value == null) ? null : new WeakReference(value);
    }

    /**
     * Does nothing without a live listener, and swallows listener exceptions so they cannot escape
     * into the connectivity callback.
     */
    public static void notifyListener(boolean connected) {
        ConnectionListener target = (listener == null) ? null : (ConnectionListener) listener.get();
        if (target == null) return;
        try { target.onConnectionChanged(connected); } catch (Throwable t) {}
    }

    public static Network findUsableNetwork() {
        long now = System.currentTimeMillis();
        // A null selection is never served from cache, so every call rescans while no network
        // exists.
        if (boundNetwork != null && now - networkCheckedAt < 2000L) return boundNetwork;
        Network selected = null;
        ConnectivityManager cm = getConnectivityManager();
        if (cm != null) {
            try {
                Network[] networks = cm.getAllNetworks();
                for (int i = 0; i < networks.length; i++) {
                    NetworkCapabilities cap = cm.getNetworkCapabilities(networks[i]);
                    if (cap == null) continue;
                    // The first Wi-Fi or Ethernet network in getAllNetworks order wins; internet
                    // access and validation are not checked here.
                    if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        selected = networks[i];
                        break;
                    }
                }
            } catch (Throwable t) {}
        }
        boundNetwork = selected;
        networkCheckedAt = now;
        // This runs even when selected is null; on a modern API with a previous binding, passing
        // null clears the process binding.
        bindProcessToNetwork(selected);
        return selected;
    }

    public static void bindProcessToNetwork(Network network) {
        if (!ApiLevels.isModernApi(Build.VERSION.SDK_INT)) return;
        ConnectivityManager cm = getConnectivityManager();
        // Skipping when network equals processNetwork avoids a system call on every cache refresh.
        if (cm == null || network == processNetwork) return;
        // On failure processNetwork is reset, so the next call retries the binding.
        try {
            cm.bindProcessToNetwork(network);
            processNetwork = network;
        } catch (Throwable t) { processNetwork = null; }
    }

    public static boolean hasNetwork() {
        return findUsableNetwork() != null;
    }

    /**
     * True only when the system default network is the same one findUsableNetwork selected.
     */
    public static boolean isOnActiveNetwork() {
        ConnectivityManager cm = getConnectivityManager();
        Network selected = findUsableNetwork();
        if (cm == null || selected == null) return false;
        try {
            Network active = cm.getActiveNetwork();
            return active != null && active.equals(selected);
        } catch (Throwable t) { return false; }
    }

    public static LinkProperties getLinkProperties() {
        ConnectivityManager cm = getConnectivityManager();
        Network selected = findUsableNetwork();
        if (cm == null || selected == null) return null;
        try { return cm.getLinkProperties(selected); } catch (Throwable t) { return null; }
    }

    /**
     * Returns the first IPv4, non-loopback address of the selected network, or null.
     */
    public static String getLocalIpv4Address() {
        LinkProperties props = getLinkProperties();
        if (props == null) return null;
        try {
            java.util.List links = props.getLinkAddresses();
            for (int i = 0; i < links.size(); i++) {
                LinkAddress link = (LinkAddress) links.get(i);
                InetAddress address = link.getAddress();
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address.getHostAddress();
            }
        } catch (Throwable t) {}
        return null;
    }

    /**
     * Returns the prefix length of the first IPv4 link address, or -1 when there is none or on
     * error. Unlike getLocalIpv4Address, it does not skip loopback.
     */
    public static int getIpv4PrefixLength() {
        LinkProperties props = getLinkProperties();
        if (props == null) return -1;
        try {
            java.util.List links = props.getLinkAddresses();
            for (int i = 0; i < links.size(); i++) {
                LinkAddress link = (LinkAddress) links.get(i);
                if (link.getAddress() instanceof Inet4Address) return link.getPrefixLength();
            }
        } catch (Throwable t) {}
        return -1;
    }

    /**
     * Network.bindSocket must run before the socket connects; binding a connected socket throws,
     * which is reported as false.
     */
    public static boolean bindSocket(Socket socket) {
        Network selected = findUsableNetwork();
        if (socket == null || selected == null) return false;
        try { selected.bindSocket(socket); return true; }
        catch (Throwable t) { return false; }
    }

    /**
     * Same as bindSocket, for UDP sockets.
     */
    public static boolean bindDatagramSocket(DatagramSocket socket) {
        Network selected = findUsableNetwork();
        if (socket == null || selected == null) return false;
        try { selected.bindSocket(socket); return true; }
        catch (Throwable t) { return false; }
    }

    /**
     * Scans every network, cellular included, scoring each with ApiLevels.resolveAuthCode from its
     * cellular, internet and validated flags. The first network scoring 2 is returned at once;
     * otherwise the result is the last one scoring 1, or null.
     */
    public static Network findBestNetwork() {
        ConnectivityManager cm = getConnectivityManager();
        if (cm == null) return null;
        Network candidate = null;
        try {
            Network[] networks = cm.getAllNetworks();
            for (int i = 0; i < networks.length; i++) {
                NetworkCapabilities cap = cm.getNetworkCapabilities(networks[i]);
                if (cap == null) continue;
                int result = ApiLevels.resolveAuthCode(cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                    cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                if (result == 2) return networks[i];
                if (result == 1) candidate = networks[i];
            }
        } catch (Throwable t) {}
        return candidate;
    }

    /**
     * Requires both INTERNET and VALIDATED, so a link without a verified route to the internet
     * returns false.
     */
    public static boolean hasInternetCapability(Network network) {
        ConnectivityManager cm = getConnectivityManager();
        if (cm == null || network == null) return false;
        try {
            NetworkCapabilities cap = cm.getNetworkCapabilities(network);
            return cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable t) { return false; }
    }

    /**
     * An invalid url throws MalformedURLException, an IOException, before any network lookup.
     */
    public static URLConnection openConnection(String url) throws IOException {
        URL target = new URL(url);
        Network selected = findUsableNetwork();
        boolean selectedInternet = hasInternetCapability(selected);
        // A fallback is looked up only when a network is selected but lacks validated internet.
        Network fallback = selected == null || selectedInternet ? null : findBestNetwork();
        int status = ApiLevels.resolveStatusCode(selected != null, selectedInternet, fallback != null);
        if (status != 0 && ApiLevels.isModernApi(Build.VERSION.SDK_INT)) {
            // Status 1 routes through the selected network, and any other non-zero status through
            // the fallback.
            Network route = (status == 1) ? selected : fallback;
            if (route != null) {
                try { return route.openConnection(target); }
                catch (Throwable t) {}
            }
        }
        // Reached when status is 0, the API level is not modern, the route is null, or opening
        // through it failed. It uses the default network, which is the process network when
        // binding succeeded.
        return target.openConnection();
    }

    /**
     * Calls come from invalidateNetwork on every network callback, so the same value may arrive
     * repeatedly; exceptions thrown here are swallowed by notifyListener.
     */
    public interface ConnectionListener {
        /** يُستدعى عند توفر الشبكة أو انقطاعها. */
        void onConnectionChanged(boolean connected);
    }
}
