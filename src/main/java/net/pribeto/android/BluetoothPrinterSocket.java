/*
 * Opens a Bluetooth Classic RFCOMM socket to a printer and streams raw bytes through it. send gets
 * a connected socket from open, writes the data in paced chunks, flushes, waits, then closes the
 * socket on every path. open tries connection routes in a fixed order. It tests each route with
 * probeSocket, and for the first one that connects it builds a fresh socket the same way through
 * connectedSocket. If none connects, the error from the last attempt is thrown.
 */
package net.pribeto.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Koneksi Bluetooth Classic (RFCOMM) untuk printer thermal ESC/POS.
 * Mendukung SPP + UUID dari device + fallback channel.
 */
public final class BluetoothPrinterSocket {

    /**
     * Tried before any UUID the device reports.
     */
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Jeda setelah kirim data sebelum socket ditutup. */
    private static final int POST_WRITE_SLEEP_MS = 1500;

    private BluetoothPrinterSocket() {}

    public static void send(String address, byte[] data) throws Exception {
        // Defaults are 512-byte chunks, 15 ms between chunks and 1500 ms before closing.
        send(address, data, 512, 15, POST_WRITE_SLEEP_MS);
    }

    /**
     * @param chunkSize per write (minimal 128)
     * @param chunkDelayMs jeda antar chunk
     */
    public static void send(String address, byte[] data, int chunkSize, long chunkDelayMs,
                            int postWriteSleepMs) throws Exception {
        if (address == null || address.trim().isEmpty()) {
            throw new IllegalStateException("Alamat printer Bluetooth kosong");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IllegalStateException("Bluetooth tidak tersedia");
        }
        BluetoothDevice device = adapter.getRemoteDevice(address.trim());
        BluetoothSocket socket = open(device);
        try {
            OutputStream out = socket.getOutputStream();
            writeChunks(out, data, chunkSize, chunkDelayMs);
            out.flush();
            /* Tunggu sebentar (minimal 500 ms) sebelum socket ditutup. */
            Thread.sleep(Math.max(500, postWriteSleepMs));
        } finally {
            // Close errors are swallowed here, so they cannot replace an exception thrown while
            // writing or sleeping.
            closeQuietly(socket);
        }
    }

    public static BluetoothSocket open(BluetoothDevice device) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // An active device scan slows RFCOMM connects, so it is stopped before the first
            // attempt.
            adapter.cancelDiscovery();
        }

        IOException last = new IOException("Tidak bisa konek ke printer Bluetooth");

        // Each UUID is tried insecure first, then secure, so the default UUID plus two reported
        // ones makes six attempts before the channel fallback.
        for (UUID uuid : candidateUuids(device)) {
            IOException err = probeSocket(() -> device.createInsecureRfcommSocketToServiceRecord(uuid));
            if (err == null) {
                // The probe socket is already closed, so a new one is created and connected; if
                // that second connect fails, the error propagates and no later route is tried.
                return connectedSocket(() -> device.createInsecureRfcommSocketToServiceRecord(uuid));
            }
            last = err;

            err = probeSocket(() -> device.createRfcommSocketToServiceRecord(uuid));
            if (err == null) {
                return connectedSocket(() -> device.createRfcommSocketToServiceRecord(uuid));
            }
            last = err;
        }

        /* Fallback: channel 1-5 */
        for (int channel = 1; channel <= 5; channel++) {
            final int ch = channel;
            // Ten more attempts follow: channels 1 to 5, each tried insecure first.
            for (boolean insecure : new boolean[] { true, false }) {
                IOException err = probeSocket(() -> createChannelSocket(device, ch, insecure));
                if (err == null) {
                    return connectedSocket(() -> createChannelSocket(device, ch, insecure));
                }
                last = err;
            }
        }

        throw last;
    }

    private interface SocketFactory {
        BluetoothSocket create() throws Exception;
    }

    /** @return null kalau sukses (socket langsung ditutup untuk tes) */
    private static IOException probeSocket(SocketFactory factory) {
        // Returns null when the socket connects, otherwise the failure as an IOException, wrapping
        // non-IO errors such as reflection failures; the socket is always closed, so success only
        // proves that the route works.
        BluetoothSocket socket = null;
        try {
            socket = factory.create();
            socket.connect();
            if (!socket.isConnected()) {
                return new IOException("Socket tidak terhubung");
            }
            return null;
        } catch (IOException e) {
            return e;
        } catch (Exception e) {
            return new IOException(e);
        } finally {
            closeQuietly(socket);
        }
    }

    /**
     * On success the caller owns the open socket and must close it; on any failure the socket is
     * closed here before the error is rethrown.
     */
    private static BluetoothSocket connectedSocket(SocketFactory factory) throws IOException {
        BluetoothSocket socket = null;
        try {
            socket = factory.create();
            socket.connect();
            if (!socket.isConnected()) {
                closeQuietly(socket);
                throw new IOException("Socket printer tidak terhubung");
            }
            return socket;
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        } catch (Exception e) {
            closeQuietly(socket);
            throw new IOException(e);
        }
    }

    /**
     * These int-channel factory methods are not public BluetoothDevice API, so they are looked up
     * by reflection on the runtime class; a missing method throws, and probeSocket reports that as
     * a failed attempt.
     */
    private static BluetoothSocket createChannelSocket(BluetoothDevice device, int channel, boolean insecure)
            throws Exception {
        Method method = insecure
            ? device.getClass().getMethod("createInsecureRfcommSocket", int.class)
            : device.getClass().getMethod("createRfcommSocket", int.class);
        return (BluetoothSocket) method.invoke(device, channel);
    }

    /**
     * The default UUID comes first, then the reported UUIDs in order, without nulls or duplicates;
     * getUuids may return null, and any exception leaves just the default.
     */
    private static List<UUID> candidateUuids(BluetoothDevice device) {
        List<UUID> list = new ArrayList<>();
        list.add(SPP_UUID);
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                for (ParcelUuid pu : uuids) {
                    if (pu != null && pu.getUuid() != null) {
                        UUID u = pu.getUuid();
                        if (!list.contains(u)) list.add(u);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    private static void writeChunks(OutputStream out, byte[] data, int chunkSize, long chunkDelayMs) throws Exception {
        if (data == null || data.length == 0) return;
        // Sizes below 128 become 128, which also keeps a zero or negative size from looping
        // forever at offset 0.
        int safeChunk = Math.max(128, chunkSize);
        for (int offset = 0; offset < data.length; offset += safeChunk) {
            int len = Math.min(safeChunk, data.length - offset);
            out.write(data, offset, len);
            // There is no delay after the last chunk: 1300 bytes at 512 per chunk are written as
            // 512, 512 and 276, with only two sleeps.
            if (chunkDelayMs > 0 && offset + len < data.length) {
                Thread.sleep(chunkDelayMs);
            }
        }
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }
}
