// Host part (stand-in for Android's VPN system service): establish gives a real descriptor (see
// Tunnels), the underlying networks are accepted while the tunnel stands, and protect succeeds.
package app.cyneno.vpn.host;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.class)
public class Vpn extends ShadowVpnService {
  @Implementation
  protected boolean setUnderlyingNetworks(Network[] networks) {
    return Networks.vpnUp();
  }

  @Implementation
  protected boolean protect(int socket) {
    return true;
  }

  /**
   * VpnService.Builder: addresses given as text are parsed by this machine's resolver (Android
   * parses them with a libcore call that the JVM lacks), and apps are checked against the
   * installed packages.
   */
  @Implements(VpnService.Builder.class)
  public static class Builder {
    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
      return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
      return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws Exception {
      return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String name) throws Exception {
      RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(name, 0);
      return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String name) throws Exception {
      RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(name, 0);
      return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
      return Tunnels.establish(ReflectionHelpers.getField(real, "this$0"));
    }
  }
}
