/*
 * Holds a server's name, network address and port as plain fields.
 */
package info.backx.xtreamertvutility;

import java.net.InetAddress;

public class ServerDescription {
  String name;
  InetAddress address;
  int port;
}
