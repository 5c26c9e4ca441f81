package phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.valvira.bobsUltra.services.UartService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the bed, a device that is not rebuilt here. It plays the bed's side on Robolectric's
 * Bluetooth shadows: it shows up in a scan, accepts a connection, offers the Nordic UART service
 * and keeps every frame written to its RX characteristic.
 */
public class Bed implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final String NAME = "Bed";
    public final List<byte[]> received = new ArrayList<>();
    private final BluetoothDevice device;
    private BluetoothGatt link;
    private BluetoothGattCallback app;

    public Bed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService uart = new BluetoothGattService(UartService.UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(uart);
        link = gatt;
        app = shadow.getGattCallback();
        // The bed sits between the shadow and the app's callback, so that it sees each write.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                received.add(characteristic.getValue());
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        // Accepts after the call that asked, as a device answers.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                app.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /** The bed drops the link, as when it loses power. */
    public void disconnect() {
        app.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }
}
