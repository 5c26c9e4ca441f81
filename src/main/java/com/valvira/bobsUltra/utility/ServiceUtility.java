/*
 * Static helpers for the Bluetooth remote: a permission and readiness check, a
 * spoken-phrase-to-code mapping, toasts and one reusable message dialog. arePermissionsGiven walks
 * the location permission, the location setting, the Bluetooth permission and the adapter state in
 * that order, and at the first missing step asks the user to fix it through a permission request,
 * the shared dialog, or a system settings or enable-Bluetooth screen. processVoiceCommand produces
 * the same integer codes that MainActivity.sendCommand handles. The Dialog sits in a static field
 * so that showing a new message first dismisses the previous one.
 */
package com.valvira.bobsUltra.utility;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valvira.bobsUltra.R;

public class ServiceUtility {
    /**
     * The dialog last created by showDialog, or null before the first call; replaced on every
     * call.
     */
    private static Dialog dialog;

    public static boolean arePermissionsGiven(Context context) {
        return checkPermissions(context);
    }


    /**
     * Returns true only when all four checks pass; the context must be an Activity whenever the
     * location check fails, since it is then cast for requestPermissions.
     */
    private static boolean checkPermissions(Context context) {

        //Check for permissions
        if (!isLocationPermitted(context)) {
            // Runs whenever isLocationPermitted is false, including when the permission is already
            // granted but location is off and the dialog was just shown; request code 1 identifies
            // this request in the activity's permission result callback.
            ActivityCompat.requestPermissions(((Activity) context), new String[]{ACCESS_COARSE_LOCATION}, 1);
        } else if (!isBtPermitted(context)) {
            return false;
        } else {
            return true;
        }
        // Reached only after the permission request, so that path reports false and the caller
        // must check again once the user has answered.
        return false;
    }

    private static boolean isLocationEnabled(Context context) {
        // From KitKat the single LOCATION_MODE setting is read; older releases list enabled
        // providers as a string, where an empty or null value means none are enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // If the setting cannot be read, locationMode stays LOCATION_MODE_OFF, so an unreadable
            // setting counts as disabled.
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    private static boolean isLocationPermitted(Context context) {
        // Needs both a granted coarse location permission and an enabled location setting; with
        // the permission granted but location off it shows the shared dialog, whose OK button
        // opens the system location settings, and still returns false.
        if (ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            //check if location is enabled
            if (isLocationEnabled(context)) {
                return true;
            } else {
                ServiceUtility.showDialog(context, "Location must be enabled for android 6.0 and up to scan for BT devices.", new singleAdapterCallback() {
                    @Override
                    public void okButton() {
                        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(gpsOptionsIntent);
                    }
                });
            }
        }

        return false;
    }

    private static boolean isBtPermitted(Context context) {
        if (ContextCompat.checkSelfPermission(context, BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED) {
            //Result 0 means PERMISSION_GRANTED
            // Ensures Bluetooth is available on the device and it is enabled. If not,
            // displays a dialog requesting user permission to enable Bluetooth.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device with no Bluetooth adapter also takes this path, so it starts the enable
            // request and reports false rather than passing.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.startActivity(enableBtIntent);
                return false;
            }
            return true;
        }
        return false;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lowercases the phrase and matches it exactly, so case is ignored but extra words or spaces
     * do not match; for example "Head Up" becomes "head up" and yields 105. An unmatched phrase
     * yields 0, which sendCommand reports as no command found, and a null command throws from
     * toLowerCase.
     */
    public static int processVoiceCommand(String command) {
        int value = 0;
        String message = command.toLowerCase();

        switch (message) {
            case "head up":
               value = 105;
                break;
            case "head down":
                value = 106;
                break;
            case "foot up":
                value = 107;
                break;
            case "foot down":
                value = 108;
                break;
            case "stop lift":
            case "stop":
                value = 100;
                break;
            case "lounge":
                value = 113;
                break;
            case "zero gravity":
                value = 114;
                break;
            case "flat":
                value = 111;
                break;
            case "snore":
                value = 112;
                break;
            case "massage on":
                value = 133;
                break;
            case "massage off":
                value = 129;
                break;
            case "wave 1":
            case "wave one":
                value = 130;
                break;
            // Several spoken forms share one code: "wave 2", "wave to", "we've to" and "wave two"
            // all give 131.
            case "wave 2":
            case "wave to":
            case "we've to":
            case "wave two":
                value = 131;
                break;
            case "wave 3":
            case "wave three":
                value = 132;
                break;
            case "toggle light":
            case "toggle lights":
                value = 150;
                break;
            case "light on":
            case "lights on":
                value = 151;
                break;
            case "light off":
            case "lights off":
                value = 152;
                break;

        }
        return value;
    }

    /**
     * Action run by showDialog's OK button after the dialog has been dismissed.
     */
    public interface singleAdapterCallback {
        void okButton();
    }

    /**
     * Dismissing the previous dialog before creating a new one keeps at most one message dialog on
     * screen; the dialog_message layout must contain the message and ok_button views.
     */
    public static void showDialog(final Context c, String message, final singleAdapterCallback saCallback) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new Dialog(c);
        dialog.setContentView(R.layout.dialog_message);
        TextView title = dialog.findViewById(R.id.title);
        TextView msg = dialog.findViewById(R.id.message);
        Button okButton = dialog.findViewById(R.id.ok_button);
        msg.setText(message);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback runs, so a callback that calls showDialog again
                // only replaces a dialog that is already closed.
                dialog.dismiss();
                saCallback.okButton();
            }
        });

        dialog.show();
    }
}
