/*
 * Maps taps, long presses and voice input on the massage screen to integer command codes sent to
 * the FragmentListener given to setListener. Head and foot buttons send one code per tap. Holding
 * one of them starts a Handler loop that resends a separate code every 200 ms while
 * isPressingButton stays set and the fragment is visible. The touch listener sets that flag on
 * ACTION_DOWN and, on release, clears it and cancels the loop. Speech is captured through the
 * recognizer and turned into a code by ServiceUtility.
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

public class MassageFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    private FragmentListener callback;

    private ImageButton settings;
    private ImageButton mhUp;
    private ImageButton mhDown;
    private ImageButton mfUp;
    private ImageButton mfDown;

    private ImageButton wave1;
    private ImageButton wave2;
    private ImageButton wave3;
    private Button stop;

    private ImageButton mic;
    private ImageButton light;
    private ImageButton quickhelp;

    private final int SPEECH_REQUEST_CODE = 2000;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on a head or foot button; onClick
     * ignores taps while it is set and the repeat loop runs only while it is set.
     */
    private boolean isPressingButton = false;
    /**
     * Command the repeat loop sends; ACTION_UP or ACTION_CANCEL resets it to 0.
     */
    private int longTapCode = -1;
    private final Handler handler = new Handler();

    public void setListener(FragmentListener callback) {
        this.callback = callback;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_massage, container, false);

        settings = view.findViewById(R.id.settings_button);

        mhUp = view.findViewById(R.id.hu_button);
        mhDown = view.findViewById(R.id.hd_button);
        mfUp = view.findViewById(R.id.fu_button);
        mfDown = view.findViewById(R.id.fd_button);

        wave1 = view.findViewById(R.id.wave1_button);
        wave2 = view.findViewById(R.id.wave2_button);
        wave3 = view.findViewById(R.id.wave3_button);
        stop = view.findViewById(R.id.stop_button);

        light = view.findViewById(R.id.light_button);
        mic = view.findViewById(R.id.mic_button);
        quickhelp = view.findViewById(R.id.help_button);

        setButtonListeners(view);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isPressingButton = false;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the loop again at destroy in case a post remains queued after onPause.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    private void setButtonListeners(View view) {
        mic.setOnClickListener(this);

        stop.setOnClickListener(this);
        wave1.setOnClickListener(this);
        wave2.setOnClickListener(this);
        wave3.setOnClickListener(this);

        light.setOnClickListener(this);
        settings.setOnClickListener(this);

        // Unlike the lift buttons, these also take plain clicks: a tap sends one step code (121 to
        // 124) and a hold starts the repeat loop (125 to 128).
        mhUp.setOnClickListener(this);
        mhDown.setOnClickListener(this);
        mfUp.setOnClickListener(this);
        mfDown.setOnClickListener(this);

        quickhelp.setOnClickListener(this);

        light.setOnLongClickListener(this);
        mhUp.setOnLongClickListener(this);
        mfUp.setOnLongClickListener(this);
        mhDown.setOnLongClickListener(this);
        mfDown.setOnLongClickListener(this);

        mhUp.setOnTouchListener(handleMassage);
        mfUp.setOnTouchListener(handleMassage);
        mhDown.setOnTouchListener(handleMassage);
        mfDown.setOnTouchListener(handleMassage);
    }

    @Override
    public void onClick(View view) {
        // ACTION_UP clears the flag before the click is dispatched, so ordinary taps pass; only
        // taps arriving during a tracked press are dropped.
        if (isPressingButton)
            return;
        if (view.getId() == R.id.settings_button)
            callback.sendCommand(999);
        else if (view.getId() == R.id.mic_button)
            micButtonTapped();
        else if (view.getId() == R.id.wave1_button)
            callback.sendCommand(130);
        else if (view.getId() == R.id.wave2_button)
            callback.sendCommand(131);
        else if (view.getId() == R.id.wave3_button)
            callback.sendCommand(132);
        else if (view.getId() == R.id.stop_button)
            callback.sendCommand(129);
        else if (view.getId() == R.id.light_button)
            callback.sendCommand(150);
        else if (view.getId() == R.id.hu_button)
            callback.sendCommand(121);
        else if (view.getId() == R.id.hd_button)
            callback.sendCommand(122);
        else if (view.getId() == R.id.fu_button)
            callback.sendCommand(123);
        else if (view.getId() == R.id.fd_button)
            callback.sendCommand(124);
        else if (view.getId() == R.id.help_button)
            callback.sendCommand(1000);
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true below keeps a tap code from following the repeat loop when the finger
        // lifts.
        if (view.getId() == R.id.light_button)
            callback.sendCommand(152);
        else if (view.getId() == R.id.hu_button) {
            longTapCode = 125;
            handler.post(longRunnable);
        } else if (view.getId() == R.id.hd_button) {
            longTapCode = 126;
            handler.post(longRunnable);
        } else if (view.getId() == R.id.fu_button) {
            longTapCode = 127;
            handler.post(longRunnable);
        } else if (view.getId() == R.id.fd_button) {
            longTapCode = 128;
            handler.post(longRunnable);
        }
        return true;
    }

    public void micButtonTapped() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Verge Voice Command");
            // The request code lets onActivityResult pick out this launch; if no recognizer
            // exists, the store page is opened by market scheme, then by web address.
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException activityNotFoundException) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.googlequicksearchbox")));
            } catch (ActivityNotFoundException activityNotFoundException2) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.googlequicksearchbox")));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == SPEECH_REQUEST_CODE) {
            // Only the first candidate is used; an empty string shows a toast and sends nothing.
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
        int commandCode = ServiceUtility.processVoiceCommand(command);
        callback.sendCommand(commandCode);
    }

    private final Runnable longRunnable = new Runnable() {
        @Override
        public void run() {
            // When the fragment is not visible, the run neither sends nor reposts, so the loop
            // ends by itself.
            if (isVisible()) {
                if (isPressingButton) {
                    // Posting before sending keeps the 200 ms rhythm; release removes this pending
                    // post to stop it.
                    handler.postDelayed(this, 200);
                    callback.sendCommand(longTapCode);
                } else
                    handler.removeCallbacks(longRunnable);
            }
        }
    };

    // MASSAGE BUTTON BEHAVIOR
    private View.OnTouchListener handleMassage = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    isPressingButton = true;
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    isPressingButton = false;
                    // Resets the code so a loop run that is already executing cannot reuse the
                    // last button's code.
                    longTapCode = 0;
                    handler.removeCallbacks(longRunnable);
                    break;
                }
            }
            // Returning false leaves the event to the button, so click and long-click detection
            // still happen after these flag updates.
            return false;
        }
    };

}
