// Host part (stand-in for Android's ParcelFileDescriptor.detachFd): hands the raw fd on to its new
// owner (the tunnel library's engine), after which close leaves it open.
package app.cyneno.vpn.host;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class Descriptors extends ShadowParcelFileDescriptor {
  private boolean detached;

  @Implementation
  protected int detachFd() {
    int fd = getFd();
    detached = true;
    return fd;
  }

  @Override
  @Implementation
  protected void close() throws IOException {
    if (!detached) super.close();
  }

  void release() throws IOException {
    detached = false;
    super.close();
  }
}
