/*
 * Robolectric shadow of VpnService.Builder for host tests. Each builder call records its argument
 * in a public field and returns the real builder, so chained calls keep working. establish() opens
 * /dev/null for reading and writing and publishes this shadow in lastEstablished, so a test can
 * inspect the configuration its service built.
 */
package host;

import android.content.pm.PackageManager.NameNotFoundException;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's VpnService.Builder: it keeps what it is given and establishes a descriptor on
 * /dev/null, since no tun device exists here. Addresses and routes are kept as "address/prefix".
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder whose establish() ran last; tests read it and may set it back to null. */
    public static volatile ShadowVpnServiceBuilder lastEstablished;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> searchDomains = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    /**
     * Null until setSession runs; a later call overwrites it.
     */
    public String session;
    /**
     * Stays 0 when setMtu is never called.
     */
    public int mtu;

    /**
     * Filled in by Robolectric with the real builder behind this shadow; returning it keeps calls
     * chainable.
     */
    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        // Kept exactly as given, with no prefix added.
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        searchDomains.add(domain);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws NameNotFoundException {
        // Like the framework, a package that is not installed is refused.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws NameNotFoundException {
        // Throws NameNotFoundException before the list changes, so an unknown package leaves
        // disallowedApplications as it was.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(new File("/dev/null"),
                    ParcelFileDescriptor.MODE_READ_WRITE);
            // Set only after the open succeeds, so a failed establish leaves the previous builder
            // in place.
            lastEstablished = this;
            return tun;
        } catch (FileNotFoundException e) {
            // Callers then see null, as from a builder that could not establish.
            return null;
        }
    }
}
