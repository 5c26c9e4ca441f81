/*
 * Hosts a ViewPager of remote-control pages with dot tabs and relays the integer codes it receives
 * through FragmentListener to the bed over Bluetooth. sendCommand maps each code to a byte array
 * from Commands, and relayCommand writes it through the bound UartService when permissions were
 * granted and the service reports a connection; otherwise it asks for permissions again or opens
 * SettingsActivity. onCreate checks permissions, then setup registers a local connection-state
 * receiver and both binds and starts UartService; onDestroy undoes each of these steps.
 */
package com.valvira.bobsUltra.views;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.valvira.bobsUltra.R;
import com.valvira.bobsUltra.adapters.RemotePagerAdapter;
import com.valvira.bobsUltra.constants.Commands;
import com.valvira.bobsUltra.services.UartService;
import com.valvira.bobsUltra.utility.FragmentListener;
import com.valvira.bobsUltra.utility.ServiceUtility;

public class MainActivity extends AppCompatActivity implements FragmentListener {

    private RemotePagerAdapter remotePagerAdapter;

    /**
     * Set once onServiceConnected delivers the binder; null before that and after onDestroy, which
     * relayCommand treats as not connected.
     */
    private UartService bleService;
    /**
     * Takes the result of bindService, so onDestroy knows whether there is a binding to release.
     */
    private boolean bleBound;
    private ViewPager mViewPager;
    /**
     * Starts true and is overwritten in onCreate; while false, relayCommand re-runs the permission
     * check instead of sending.
     */
    private boolean arePermissionsGiven = true;
    /**
     * Written by the receiver from connection broadcasts; relayCommand decides on
     * bleService.hasConnection instead.
     */
    private boolean hasDeviceConnected;

    /**
     * Non-null once setup has bound and started the service, which stops setup from doing it twice
     * and tells onDestroy to stop the service.
     */
    private Intent bleIntent;

    /**
     * Registered through LocalBroadcastManager in setup, so only ACTION_CONNECTION_STATE_CHANGED
     * broadcasts sent locally within the app reach it.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                // With Integer.MIN_VALUE as default, an intent without the state extra matches no
                // case and is ignored, as are the connecting and disconnecting states.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (state) {
                    case BluetoothAdapter.STATE_CONNECTED:
                        hasDeviceConnected = true;
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        ServiceUtility.showToast(MainActivity.this, "Your Bed has disconnected.");
                        hasDeviceConnected = false;
                        break;
                }
            }
        }
    };

    private ServiceConnection bleServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder must be a UartService.LocalBinder, since this connection is only used to
            // bind UartService in setup.
            bleService = ((UartService.LocalBinder) rawBinder).getService();
            bleBound = true;
        }

        // Called when the connection to the service is lost unexpectedly; only a toast is shown
        // and bleService keeps its old reference.
        public void onServiceDisconnected(ComponentName classname) {
            ServiceUtility.showToast(MainActivity.this, "Android Bluetooth has experienced an error, please restart the app.");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set up the ViewPager with the sections adapter.
        remotePagerAdapter = new RemotePagerAdapter(getSupportFragmentManager(), this);
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(remotePagerAdapter);

        TabLayout tabs = findViewById(R.id.tabDots);
        // Passing true makes the tabs refresh whenever the adapter's data changes.
        tabs.setupWithViewPager(mViewPager, true);

        // Evaluated once here. relayCommand asks again while this flag is false and keeps the
        // answer, so a grant given later lets the next command through.
        if (!ServiceUtility.arePermissionsGiven(this)) {
            arePermissionsGiven = false;
        } else {
            arePermissionsGiven = true;
        }

        setup();
    }

    @Override
    protected void onDestroy() {
        // The service was also started with startService in setup, so unbinding alone would leave
        // it running.
        if (bleIntent != null)
            stopService(bleIntent);
        // Guarded by the flag that bindService set, so a binding is released even before
        // onServiceConnected arrives.
        if (bleBound)
            unbindService(bleServiceConnection);

        // Pairs with the registration in setup so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        bleService = null;
        super.onDestroy();
    }

    /**
     * Called from onCreate; the bleIntent check keeps binding and starting from repeating if it
     * runs again.
     */
    private void setup() {
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, getBroadcastIntentFilter());
        if (bleIntent == null) {
            bleIntent = new Intent(this, UartService.class);
            // BIND_AUTO_CREATE creates the service if needed; the return value only says the bind
            // was accepted, and the service object arrives later in onServiceConnected.
            bleBound = bindService(bleIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
            startService(bleIntent);
        }
    }

    private IntentFilter getBroadcastIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Exactly one branch runs per call, so while permissions are missing the command is dropped
     * even if the renewed check now passes, and only the next command is sent. Without a bound
     * service or a live connection the user is told to connect and SettingsActivity opens.
     */
    protected void relayCommand(byte[] command) {
        if (!arePermissionsGiven) {
            arePermissionsGiven = ServiceUtility.arePermissionsGiven(this);
        } else if (bleService != null && bleService.hasConnection()) {
            bleService.write(command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            ServiceUtility.showToast(this, "Please Connect to your Power Bob Ultra Bed.");
            openSettings();
        }


    }

    @Override
    public void sendCommand(int code) {
        // Codes 100 to 117 drive lift motions and positions, 121 to 133 massage, 150 to 152
        // lights, and 999 and 1000 open screens. For example, the voice phrase "head up" gives
        // 105, which sends LIFT_HEAD_UP_MAX. Codes without a case, such as 109 or the 0 returned
        // for an unknown phrase, fall through to the toast.
        switch (code) {

            case 100: {
                relayCommand(Commands.LIFT_RELEASE);
                break;
            }
            case 101: {
                relayCommand(Commands.LIFT_HEAD_UP);
                break;
            }
            case 102: {
                relayCommand(Commands.LIFT_HEAD_DOWN);
                break;
            }
            case 103: {
                relayCommand(Commands.LIFT_FOOT_UP);
                break;
            }
            case 104: {
                relayCommand(Commands.LIFT_FOOT_DOWN);
                break;
            }
            case 105: {
                relayCommand(Commands.LIFT_HEAD_UP_MAX);
                break;
            }
            case 106: {
                relayCommand(Commands.LIFT_HEAD_DOWN_MAX);
                break;
            }
            case 107: {
                relayCommand(Commands.LIFT_FOOT_UP_MAX);
                break;
            }
            case 108: {
                relayCommand(Commands.LIFT_FOOT_DOWN_MAX);
                break;
            }

            // 117 and 116 send memory positions, while 113 and 114 send presets with similar
            // names.
            case 117: {
                relayCommand(Commands.LIFT_MEMORY_LOUNGE);
                break;
            }
            case 116: {
                relayCommand(Commands.LIFT_MEMORY_ZERO_G);
                break;
            }
            case 113: {
                relayCommand(Commands.LIFT_PRESET_LOUNGE);
                break;
            }
            case 112: {
                relayCommand(Commands.LIFT_PRESET_ANTI_SNORE);
                break;
            }
            case 111: {
                relayCommand(Commands.LIFT_PRESET_FLAT);
                break;
            }
            case 114: {
                relayCommand(Commands.LIFT_PRESET_ZERO_G);
                break;
            }

            case 121: {
                relayCommand(Commands.MASSAGE_HEAD_MOTOR_UP);
                break;
            }
            case 122: {
                relayCommand(Commands.MASSAGE_HEAD_MOTOR_DOWN);
                break;
            }
            case 123: {
                relayCommand(Commands.MASSAGE_FOOT_MOTOR_UP);
                break;
            }
            case 124: {
                relayCommand(Commands.MASSAGE_FOOT_MOTOR_DOWN);
                break;
            }
            case 125: {
                relayCommand(Commands.MASSAGE_HEAD_CONS_MOTOR_UP);
                break;
            }
            case 126: {
                relayCommand(Commands.MASSAGE_HEAD_CONS_MOTOR_DOWN);
                break;
            }
            case 127: {
                relayCommand(Commands.MASSAGE_FOOT_CONS_MOTOR_UP);
                break;
            }
            case 128: {
                relayCommand(Commands.MASSAGE_FOOT_CONS_MOTOR_DOWN);
                break;
            }
            case 129: {
                relayCommand(Commands.MASSAGE_MOTOR_STOP);
                break;
            }
            case 130: {
                relayCommand(Commands.MASSAGE_MOTOR_WAVE1);
                break;
            }
            case 131: {
                relayCommand(Commands.MASSAGE_MOTOR_WAVE2);
                break;
            }
            case 132: {
                relayCommand(Commands.MASSAGE_MOTOR_WAVE3);
                break;
            }
            case 133: {
                relayCommand(Commands.MASSAGE_MOTOR_ON);
                break;
            }

            case 150: {
                relayCommand(Commands.UBL_COLOR_SWITCH);
                break;
            }
            case 151: {
                relayCommand(Commands.UBL_SWITCH_ON);
                break;
            }
            case 152: {
                relayCommand(Commands.UBL_SWITCH_OFF);
                break;
            }

            case 1000: {
                openHelp();
                break;
            }
            case 999: {
                openSettings();
                break;
            }
            default: {
                ServiceUtility.showToast(MainActivity.this, "No Command Found.");
            }
        }
    }

    /**
     * Both the help and settings screens start with request code 0.
     */
    private void openHelp() {
        Intent helpIntent = new Intent(this, QuickHelpActivity.class);
        startActivityForResult(helpIntent, 0);
    }

    private void openSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivityForResult(settingsIntent, 0);
    }

}
