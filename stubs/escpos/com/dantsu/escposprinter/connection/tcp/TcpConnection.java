package com.dantsu.escposprinter.connection.tcp;

import com.dantsu.escposprinter.connection.DeviceConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Stand-in (stubs/escpos): a real TCP connection to a Wi-Fi/LAN printer (port 9100). */
public class TcpConnection extends DeviceConnection {
    private final String host;
    private final int port, timeoutMs;
    private Socket socket;

    public TcpConnection(String host, int port, int timeoutMs) { this.host = host; this.port = port; this.timeoutMs = timeoutMs; }

    /**
     * Failures surface as IOException here, whereas the library's connect throws its own
     * EscPosConnectionException.
     */
    @Override public TcpConnection connect() throws IOException {
        if (isConnected()) return this;
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        outputStream = socket.getOutputStream();
        return this;
    }

    @Override public TcpConnection disconnect() throws IOException {
        super.disconnect();
        if (socket != null) socket.close();
        socket = null;
        return this;
    }
}
