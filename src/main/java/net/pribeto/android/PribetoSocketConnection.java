/*
 * Wraps a Bluetooth socket that is already connected as an ESC/POS DeviceConnection. connect only
 * takes the socket's output stream when not yet connected. disconnect runs the base disconnect and
 * then closes the socket even if that throws.
 */
package net.pribeto.android;

import android.bluetooth.BluetoothSocket;

import com.dantsu.escposprinter.connection.DeviceConnection;

import java.io.IOException;

/** ESC/POS connection over a Bluetooth socket that BluetoothPrinterSocket.open already connected. */
public class PribetoSocketConnection extends DeviceConnection {
    private final BluetoothSocket socket;

    public PribetoSocketConnection(BluetoothSocket socket) { this.socket = socket; }

    @Override public PribetoSocketConnection connect() throws IOException {
        if (!isConnected()) outputStream = socket.getOutputStream();
        return this;
    }

    @Override public PribetoSocketConnection disconnect() throws IOException {
        try { super.disconnect(); } finally { socket.close(); }
        return this;
    }
}
