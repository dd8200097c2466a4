/*
 * On each GATT connection the interceptor adds service FF00 with a writable characteristic FF02
 * and wraps the app's callback. The wrapper copies each written value and then forwards it. Only
 * discovery and write callbacks pass through the wrapper.
 */
package net.pribeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a BLE label printer (Marklife P50, NIIMBOT B21) under Robolectric: through the GATT
 * connection interceptor, each new connection gets a service with one writable characteristic and a
 * connected callback; every value written is kept, in order.
 */
public class BleLabelPrinterStub {
    public final List<byte[]> writes = new CopyOnWriteArrayList<>();

    public BleLabelPrinterStub(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadow.addDiscoverableService(service);
            BluetoothGattCallback app = shadow.getGattCallback();
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
                @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    writes.add(c.getValue().clone());
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** All values written, joined. */
    public byte[] received() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] w : writes) all.write(w, 0, w.length);
        return all.toByteArray();
    }
}
