/*
 * Scan results build up in two lists kept side by side: beds holds the devices and bedNames their
 * labels for the ListView, at the same index, so a tapped row's position picks its device. The
 * activity binds UartService and re-reads its connection state when the binding completes and on
 * each local connection broadcast. onDestroy stops the scan, unregisters the receiver and unbinds.
 */
package com.valvira.bobsUltra.views;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvira.bobsUltra.R;
import com.valvira.bobsUltra.services.UartService;

import java.util.ArrayList;
import java.util.List;

/**
 * The connect screen: scans for beds while open, lists them by name, and a tap on one connects to it
 * through UartService. The status line follows UartService's connection broadcasts.
 */
public class SettingsActivity extends AppCompatActivity {

    private UartService bleService;
    private BluetoothLeScanner scanner;
    /**
     * Index-aligned with bedNames; both are appended together in onScanResult, and nowhere else.
     */
    private final List<BluetoothDevice> beds = new ArrayList<>();
    private ArrayAdapter<String> bedNames;
    private TextView status;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice bed = result.getDevice();
            // A scan reports the same device many times. BluetoothDevice equality compares
            // addresses, so each bed is listed once.
            if (!beds.contains(bed)) {
                beds.add(bed);
                // Falls back to the address when the device advertises no name.
                bedNames.add(bed.getName() != null ? bed.getName() : bed.getAddress());
            }
        }
    };

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the broadcast's extra state and re-reads hasConnection. On a disconnect,
            // UartService clears its characteristic before broadcasting, so this shows not
            // connected.
            showStatus();
        }
    };

    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            bleService = ((UartService.LocalBinder) rawBinder).getService();
            // Shows the current state as soon as the service is bound, so a link made earlier
            // appears without waiting for a broadcast.
            showStatus();
        }

        public void onServiceDisconnected(ComponentName classname) {
            bleService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        status = findViewById(R.id.status);
        bedNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.beds);
        list.setAdapter(bedNames);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap before the service is bound does nothing. "Connecting" is shown only when
                // connect starts. The connected text comes later, from the broadcast.
                if (bleService != null && bleService.connect(beds.get(position).getAddress()))
                    status.setText(R.string.connecting);
            }
        });

        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(this, UartService.class), bleServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));

        // Scans only when an adapter exists and is enabled; otherwise scanner stays null and
        // onDestroy skips stopScan.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        if (scanner != null)
            scanner.stopScan(scanCallback);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        unbindService(bleServiceConnection);
        super.onDestroy();
    }

    private void showStatus() {
        // Needs both a bound service and a found RX characteristic to show connected.
        status.setText(bleService != null && bleService.hasConnection() ? R.string.bed_connected : R.string.bed_not_connected);
    }
}
