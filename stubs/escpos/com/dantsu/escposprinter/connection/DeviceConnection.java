package com.dantsu.escposprinter.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Stand-in (stubs/escpos) for the ESC/POS library, which no registry here serves: bytes written are kept until send() puts them on the OutputStream. */
public abstract class DeviceConnection {
    protected OutputStream outputStream;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public abstract DeviceConnection connect() throws IOException;
    public boolean isConnected() { return outputStream != null; }
    public void write(byte[] bytes) { pending.write(bytes, 0, bytes.length); }
    public void send() throws IOException {
        if (outputStream == null) throw new IOException("Printer belum terhubung");
        pending.writeTo(outputStream); outputStream.flush(); pending.reset();
    }
    public DeviceConnection disconnect() throws IOException {
        if (outputStream != null) outputStream.close();
        outputStream = null;
        return this;
    }
}
