/*
 * Robolectric shadow for VpnService.Builder. The string-address methods turn each address into an
 * InetAddress and pass it to the InetAddress overloads of the real builder. Excluded packages are
 * recorded in a static list, and establish opens a read-write descriptor on a temporary file
 * instead of a tun device. The static fields outlive any one builder, so a test sees every package
 * added since the list was last cleared.
 */
package com.tortalor.qiao_vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Android's part of VpnService.Builder, which Robolectric leaves out: it hands out a descriptor. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
  /** The applications kept out of the tunnel, in the order they were given. */
  public static final List<String> disallowed = new CopyOnWriteArrayList<>();
  /** Run by establish() before it hands out a descriptor, when a test sets it. */
  public static volatile Runnable beforeEstablish;
  /** The descriptor handed out last. */
  public static volatile ParcelFileDescriptor established;

  /**
   * Robolectric injects the builder being shadowed; handing it back from each method keeps call
   * chaining working.
   */
  @RealObject private VpnService.Builder real;

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
    // getByName throws UnknownHostException, an IOException, for an unresolvable address, which is
    // why these methods declare IOException.
    return real.addAddress(InetAddress.getByName(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
    return real.addRoute(InetAddress.getByName(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) throws IOException {
    return real.addDnsServer(InetAddress.getByName(address));
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName) {
    // The package is only recorded here and never reaches the real builder.
    disallowed.add(packageName);
    return real;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    // A hook that throws makes establish fail before any file is created, so established keeps its
    // previous value.
    if (beforeEstablish != null) {
      beforeEstablish.run();
    }
    // Reads and writes on the descriptor go to an ordinary file, which is removed when the JVM
    // exits.
    File tun = File.createTempFile("tun", null);
    tun.deleteOnExit();
    established = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    return established;
  }
}
