package net.pribeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Bluetooth Classic thermal printers under Robolectric: a BluetoothSocket shadow
 * (registered in robolectric.properties) that keeps what each RFCOMM socket to an address receives.
 */
@Implements(BluetoothSocket.class)
public class BluetoothPrinterStub extends ShadowBluetoothSocket {
    private static final Map<String, List<ByteArrayOutputStream>> RECEIVED = new ConcurrentHashMap<>();
    @RealObject private BluetoothSocket socket;
    private ByteArrayOutputStream received;

    /** Turns the adapter on and pairs a printer with that name and address. */
    public static BluetoothDevice pair(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** What each socket to the address received, in order. */
    public static List<byte[]> jobs(String address) {
        List<byte[]> jobs = new ArrayList<>();
        for (ByteArrayOutputStream s : RECEIVED.getOrDefault(address, List.of())) jobs.add(s.toByteArray());
        return jobs;
    }

    @Implementation protected synchronized OutputStream getOutputStream() {
        if (received == null) {
            received = new ByteArrayOutputStream();
            RECEIVED.computeIfAbsent(socket.getRemoteDevice().getAddress(), k -> new CopyOnWriteArrayList<>()).add(received);
        }
        return received;
    }

    @Resetter public static void reset() { RECEIVED.clear(); }
}
