// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator;

import com.ellelia.xtest.communicator.api.CommunicatorException;
import com.ellelia.xtest.communicator.api.IMessage;
import com.ellelia.xtest.communicator.api.IMessageHandler;
import com.ellelia.xtest.communicator.api.IRemoteConnection;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TCP connection passing length-prefixed messages: a four-byte big-endian length followed by
 * that many bytes; a length of -1 stands for a message with null data. Incoming messages are read
 * on a thread of their own, started when the first handler is added, and passed to every handler.
 * When the connection ends the handlers get one last message with null data.
 */
final class RemoteConnection implements IRemoteConnection {

  private static final ParasoftLogger _LOGGER = ParasoftLogger.getLogger(RemoteConnection.class);

  private final Socket _socket;
  private final DataInputStream _input;
  private final DataOutputStream _output;
  private final List<IMessageHandler> _handlers = new CopyOnWriteArrayList<>();
  private Thread _readingThread = null;

  RemoteConnection(Socket socket) throws IOException {
    _socket = socket;
    _socket.setTcpNoDelay(true);
    _input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    _output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
  }

  public void addMessageHandler(IMessageHandler handler) {
    _handlers.add(handler);
    synchronized (this) {
      if (_readingThread == null) {
        _readingThread = new Thread(this::readMessages, "RemoteConnection:" + _socket.getPort()); //$NON-NLS-1$
        _readingThread.setDaemon(true);
        _readingThread.start();
      }
    }
  }

  public void sendMessage(IMessage message) throws CommunicatorException {
    byte[] data = message.getData();
    synchronized (_output) {
      try {
        if (data == null) {
          _output.writeInt(-1);
        } else {
          _output.writeInt(data.length);
          _output.write(data);
        }
        _output.flush();
      } catch (IOException e) {
        throw new CommunicatorException("Cannot send message to " + _socket.getRemoteSocketAddress(), e); //$NON-NLS-1$
      }
    }
  }

  public void close() {
    try {
      _socket.close();
    } catch (IOException e) {
      _LOGGER.debug(e);
    }
  }

  private void readMessages() {
    try {
      while (true) {
        int length = _input.readInt();
        byte[] data = null;
        if (length >= 0) {
          data = new byte[length];
          _input.readFully(data);
        } else if (length != -1) {
          throw new IOException("Bad message length: " + length); //$NON-NLS-1$
        }
        dispatch(new Message(data));
      }
    } catch (IOException e) {
      // end of the connection: closed by either side or broken
      _LOGGER.debug(e);
    }
    dispatch(new Message(null));
  }

  private void dispatch(IMessage message) {
    for (IMessageHandler handler : _handlers) {
      try {
        handler.messageReceived(message);
      } catch (RuntimeException e) {
        _LOGGER.error("Message handler failed", e); //$NON-NLS-1$
      }
    }
  }
}
