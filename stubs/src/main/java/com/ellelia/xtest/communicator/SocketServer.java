// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator;

import com.ellelia.xtest.communicator.api.IRemoteConnection;
import com.ellelia.xtest.communicator.api.IServerListener;
import com.ellelia.xtest.communicator.api.ISocketServer;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Server socket that accepts clients on its own thread. Each accepted client is passed to the
 * listeners on a new thread, so a listener may talk with its client as long as it needs. Clients
 * that connect before any listener is added are passed to the first listener added.
 */
final class SocketServer implements ISocketServer {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(SocketServer.class);

  private final ServerSocket _serverSocket;
  private final List<IServerListener> _listeners = new ArrayList<>();
  private final List<IRemoteConnection> _pendingConnections = new ArrayList<>();
  private final List<IRemoteConnection> _connections = new ArrayList<>();
  private Thread _acceptingThread = null;
  private volatile boolean _bClosed = false;

  SocketServer(InetAddress address, int port) throws IOException {
    _serverSocket = new ServerSocket(port, 50, address);
  }

  public int getPort() {
    return _serverSocket.getLocalPort();
  }

  public synchronized void startServer() {
    if (_acceptingThread != null || _bClosed) {
      return;
    }
    _acceptingThread = new Thread(this::acceptClients, "SocketServer:" + getPort()); //$NON-NLS-1$
    _acceptingThread.setDaemon(true);
    _acceptingThread.start();
  }

  public void addServerListener(IServerListener listener) {
    List<IRemoteConnection> pending;
    synchronized (this) {
      _listeners.add(listener);
      pending = new ArrayList<>(_pendingConnections);
      _pendingConnections.clear();
    }
    for (IRemoteConnection connection : pending) {
      notifyListeners(List.of(listener), connection);
    }
  }

  public void close() {
    List<IRemoteConnection> connections;
    synchronized (this) {
      _bClosed = true;
      connections = new ArrayList<>(_connections);
      _connections.clear();
      _pendingConnections.clear();
    }
    try {
      _serverSocket.close();
    } catch (IOException e) {
      _LOGGER.debug(e);
    }
    for (IRemoteConnection connection : connections) {
      connection.close();
    }
  }

  private void acceptClients() {
    while (!_bClosed) {
      Socket socket;
      try {
        socket = _serverSocket.accept();
      } catch (IOException e) {
        if (!_bClosed) {
          _LOGGER.warn("Server socket failed", e); //$NON-NLS-1$
        }
        return;
      }
      RemoteConnection connection;
      try {
        connection = new RemoteConnection(socket);
      } catch (IOException e) {
        _LOGGER.warn("Cannot open accepted connection", e); //$NON-NLS-1$
        try {
          socket.close();
        } catch (IOException closeProblem) {
          _LOGGER.debug(closeProblem);
        }
        continue;
      }
      List<IServerListener> listeners;
      synchronized (this) {
        if (_bClosed) {
          connection.close();
          return;
        }
        _connections.add(connection);
        listeners = new ArrayList<>(_listeners);
        if (listeners.isEmpty()) {
          _pendingConnections.add(connection);
        }
      }
      if (!listeners.isEmpty()) {
        notifyListeners(listeners, connection);
      }
    }
  }

  private void notifyListeners(List<IServerListener> listeners, IRemoteConnection connection) {
    Thread thread = new Thread(() -> {
      for (IServerListener listener : listeners) {
        try {
          listener.newClientConnected(connection);
        } catch (RuntimeException e) {
          _LOGGER.error("Server listener failed", e); //$NON-NLS-1$
        }
      }
    }, "SocketServer:" + getPort() + ":client"); //$NON-NLS-1$ //$NON-NLS-2$
    thread.setDaemon(true);
    thread.start();
  }
}
