// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator;

import com.ellelia.xtest.communicator.api.CommunicatorException;
import com.ellelia.xtest.communicator.api.IRemoteConnection;
import com.ellelia.xtest.communicator.api.ISocketConnectionFactory;
import com.ellelia.xtest.communicator.api.ISocketServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;

/**
 * Creates servers bound to, and connections made to, one host and port. Without a host name the
 * loopback address is used, so a server is reachable from this machine only.
 */
final class SocketConnectionFactory implements ISocketConnectionFactory {

  private final String _sHost;
  private final int _port;

  SocketConnectionFactory(String sHost, int port) {
    _sHost = sHost;
    _port = port;
  }

  public ISocketServer createServer() throws CommunicatorException {
    try {
      return new SocketServer(getAddress(), _port);
    } catch (IOException e) {
      throw new CommunicatorException("Cannot create server on " + describe(), e); //$NON-NLS-1$
    }
  }

  public IRemoteConnection connect() throws CommunicatorException {
    Socket socket = null;
    try {
      socket = openSocket();
      return new RemoteConnection(socket);
    } catch (IOException e) {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException closeProblem) {
          e.addSuppressed(closeProblem);
        }
      }
      throw new CommunicatorException("Cannot connect to " + describe(), e); //$NON-NLS-1$
    }
  }

  /**
   * Connects to the host's address. When that is refused and the address belongs to this machine,
   * the loopback address is tried as well, since a server created without a host name listens
   * there only.
   */
  private Socket openSocket() throws IOException {
    InetAddress address = getAddress();
    try {
      return new Socket(address, _port);
    } catch (ConnectException e) {
      InetAddress loopback = InetAddress.getLoopbackAddress();
      boolean bThisMachine = address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
      if (!bThisMachine || address.equals(loopback)) {
        throw e;
      }
      return new Socket(loopback, _port);
    }
  }

  private InetAddress getAddress() throws IOException {
    return (_sHost == null) ? InetAddress.getLoopbackAddress() : InetAddress.getByName(_sHost);
  }

  private String describe() {
    return ((_sHost == null) ? InetAddress.getLoopbackAddress().getHostAddress() : _sHost) + ':' + _port;
  }
}
