/*
 * Turns button presses and voice input into integer command codes passed to the FragmentListener
 * given to setListener. Taps go through onClick. A long press on a head or foot button starts a
 * Handler loop that resends one code every 200 ms until the touch listener sees the release. A
 * long press on two of the preset buttons schedules a save 3.5 s later, which an earlier release
 * cancels. The isPressingButton flag is set and cleared by the touch listeners and gates both tap
 * handling and the repeat loop. Voice input starts a speech recognizer and maps its first result
 * to a code through ServiceUtility.
 */
package com.valvira.bobsUltra.views.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.valvira.bobsUltra.R;
import com.valvira.bobsUltra.utility.FragmentListener;
import com.valvira.bobsUltra.utility.ServiceUtility;

import java.util.List;

public class LiftFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Receives every command code; onClick does nothing while it is null, so setListener must be
     * called before taps have any effect.
     */
    private FragmentListener callback;

    private ImageButton settings;
    private ImageButton headUp;
    private ImageButton headDown;
    private ImageButton footUp;
    private ImageButton footDown;

    private ImageButton mic;
    private ImageButton light;
    private ImageButton quickhelp;

    private Button lounge;
    private Button antisnore;
    private Button zerogravity;
    private Button flat;

    /**
     * Tags the recognizer launch so onActivityResult can tell its own result from other activity
     * results.
     */
    private final int SPEECH_REQUEST_CODE = 2000;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL by the touch listeners; while
     * true, onClick ignores taps and the lift runnable keeps repeating.
     */
    public boolean isPressingButton = false;

    /**
     * View id of the preset whose save is scheduled; -1 means no save is pending, and handleCustom
     * tests for a value above -1.
     */
    private int presetButtonId = -1;
    /**
     * Code the repeat loop sends, chosen in onLongClick from the pressed head or foot button.
     */
    private int longLiftCode = 0;
    /**
     * Holds both runnables, so one removeCallbacksAndMessages(null) in onPause cancels the lift
     * loop and a pending save together.
     */
    private final Handler handler = new Handler();

    public void setListener(FragmentListener callback) {
        this.callback = callback;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lift, container, false);

        settings = view.findViewById(R.id.settings_button);

        headUp = view.findViewById(R.id.hu_button);
        headDown = view.findViewById(R.id.hd_button);
        footUp = view.findViewById(R.id.fu_button);
        footDown = view.findViewById(R.id.fd_button);

        lounge = view.findViewById(R.id.preset_button1);
        antisnore = view.findViewById(R.id.preset_button2);
        zerogravity = view.findViewById(R.id.preset_button3);
        flat = view.findViewById(R.id.preset_button4);

        light = view.findViewById(R.id.light_button);
        mic = view.findViewById(R.id.mic_button);
        quickhelp = view.findViewById(R.id.help_button);

        // Must run after every findViewById above, because it dereferences each button field.
        setButtonListeners();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Clears a press left over from a touch that never delivered its release before the page
        // was switched, so taps are not ignored afterwards.
        if (isVisibleToUser) {
            isPressingButton = false;
        }
    }

    @Override
    public void onPause() {
        if (handler != null) {
            // Drops the repeating lift and any pending preset save so nothing reaches the callback
            // after the fragment leaves the foreground, and forgets the save so the next release is
            // not consumed.
            handler.removeCallbacksAndMessages(null);
            presetButtonId = -1;
        }
        super.onPause();
    }

    private void setButtonListeners() {
        mic.setOnClickListener(this);

        light.setOnClickListener(this);
        settings.setOnClickListener(this);
        lounge.setOnClickListener(this);
        flat.setOnClickListener(this);
        antisnore.setOnClickListener(this);
        zerogravity.setOnClickListener(this);
        quickhelp.setOnClickListener(this);

        // Light, lounge and zero gravity get long-click handling; antisnore and flat only respond
        // to taps.
        light.setOnLongClickListener(this);
        lounge.setOnLongClickListener(this);
        zerogravity.setOnLongClickListener(this);

        headUp.setOnLongClickListener(this);
        footUp.setOnLongClickListener(this);
        headDown.setOnLongClickListener(this);
        footDown.setOnLongClickListener(this);

        // Head and foot buttons have no click listener, so they act only through the long-press
        // loop; these listeners mark the press and end the loop on release.
        headUp.setOnTouchListener(handleLifts);
        footUp.setOnTouchListener(handleLifts);
        headDown.setOnTouchListener(handleLifts);
        footDown.setOnTouchListener(handleLifts);

        lounge.setOnTouchListener(handleCustom);
        zerogravity.setOnTouchListener(handleCustom);
    }

    @Override
    public void onClick(View view) {
        // The flag is cleared on ACTION_UP before the tap is dispatched, so an ordinary tap still
        // gets through; taps are dropped only while a tracked press is held.
        if (isPressingButton || callback == null) {
            return;
        }

        if (view.getId() == R.id.settings_button)
            callback.sendCommand(999);
        else if (view.getId() == R.id.mic_button)
            micButtonTapped();
        else if (view.getId() == R.id.light_button)
            callback.sendCommand(150);
        else if (view.getId() == R.id.preset_button1)
            callback.sendCommand(113);
        else if (view.getId() == R.id.preset_button2)
            callback.sendCommand(112);
        else if (view.getId() == R.id.preset_button3)
            callback.sendCommand(114);
        else if (view.getId() == R.id.preset_button4)
            callback.sendCommand(111);
        else if (view.getId() == R.id.help_button)
            callback.sendCommand(1000);
    }

    @Override
    public boolean onLongClick(View view) {
        // Fires only after the platform long-press delay while the finger is still down; the lift
        // cases post the loop at once, so the first command goes out straight away.
        if (view.getId() == R.id.hu_button) {
            longLiftCode = 101;
            handler.post(longLiftRunnable);
        } else if (view.getId() == R.id.hd_button) {
            longLiftCode = 102;
            handler.post(longLiftRunnable);
        } else if (view.getId() == R.id.fu_button) {
            longLiftCode = 103;
            handler.post(longLiftRunnable);
        } else if (view.getId() == R.id.fd_button) {
            longLiftCode = 104;
            handler.post(longLiftRunnable);
        } else if (view.getId() == R.id.light_button)
            callback.sendCommand(152);
        else {
            // holding a preset long enough stores the current position for it
            presetButtonId = view.getId();
            // Example: the long click fires, and if the finger stays down 3500 ms more,
            // longPresetRunnable saves; lifting sooner lets handleCustom remove the save.
            handler.postDelayed(longPresetRunnable, 3500);
        }
        // Returning true marks the long press as handled, so no tap is sent for the same press.
        return true;
    }

    public void micButtonTapped() {
        try {
            // Asks for US English recognition; the result comes back through onActivityResult
            // under SPEECH_REQUEST_CODE.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Verge Voice Command");
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException activityNotFoundException) {
            try {
                // With no recognizer installed, opens the store listing through the market scheme
                // and, if nothing handles that either, through the web address.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.googlequicksearchbox")));
            } catch (ActivityNotFoundException activityNotFoundException2) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.googlequicksearchbox")));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for this fragment's request is used, and only the first
        // candidate; an empty string shows a toast instead of sending anything.
        if (resultCode == Activity.RESULT_OK && requestCode == SPEECH_REQUEST_CODE) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null) {
                if (results.size() > 0) {
                    String command = results.get(0);
                    if (command.equals(""))
                        ServiceUtility.showToast(getContext(), "Unable to process speech.");
                    else
                        handleCommand(command);
                }
            }

        }
    }

    private void handleCommand(String command) {
        // ServiceUtility maps the spoken text to a code, which is forwarded unchanged.
        int commandCode = ServiceUtility.processVoiceCommand(command);
        callback.sendCommand(commandCode);
    }

    private final Runnable longPresetRunnable = new Runnable() {
        @Override
        public void run() {
            // Copies and clears the pending id before handling it, so the release that follows
            // sees -1 and is not consumed.
            int buttonId = presetButtonId;
            presetButtonId = -1;
            handlePresetButton(buttonId);
        }
    };

    private void handlePresetButton(int buttonId) {
        // Clearing the flag here lets onClick accept taps again even before the finger is lifted.
        isPressingButton = false;
        // Only lounge and zero gravity can reach this method; any other id does nothing.
        if (buttonId == R.id.preset_button1) {
            ServiceUtility.showDialog(getContext(), "Customizing Lounge to new position.", new ServiceUtility.singleAdapterCallback() {
                public void okButton() {

                }
            });
            callback.sendCommand(117);
        } else if (buttonId == R.id.preset_button3) {
            ServiceUtility.showDialog(getContext(), "Customizing Zero Gravity to new position.", new ServiceUtility.singleAdapterCallback() {
                public void okButton() {

                }
            });
            callback.sendCommand(116);
        }
    }

    private final Runnable longLiftRunnable = new Runnable() {
        @Override
        public void run() {
            // Release removes this loop; it also stops on the first run after the flag is cleared
            // elsewhere.
            if (isPressingButton) {
                // Reschedules before sending, so the loop keeps running until removeCallbacks
                // cancels this pending post; about one second of holding yields six sends, at 0,
                // 200, 400, 600, 800 and 1000 ms.
                handler.postDelayed(this, 200);
                callback.sendCommand(longLiftCode);
            } else
                handler.removeCallbacks(longLiftRunnable);
        }
    };

    private View.OnTouchListener handleCustom = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isPressingButton = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isPressingButton = false;

                    // A pending save means the press was a long one, so the scheduled save is
                    // dropped and returning true keeps the button's own handling from seeing this
                    // release.
                    if (presetButtonId > -1) {
                        handler.removeCallbacks(longPresetRunnable);
                        presetButtonId = -1;
                        return true;
                    }
                    break;
            }
            return false;
        }
    };

    private View.OnTouchListener handleLifts = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isPressingButton = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isPressingButton = false;
                    // Removing the queued run ends the loop immediately rather than on its next
                    // 200 ms tick.
                    handler.removeCallbacks(longLiftRunnable);
                    break;
            }
            return false;
        }
    };

}
