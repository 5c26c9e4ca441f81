package com.valvira.bobsUltra.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valvira.bobsUltra.R;

/**
 * One screen of help: the controls on both pages, what a hold does, and the voice phrases.
 */
public class QuickHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The help text is in the layout. This screen only shows it.
        setContentView(R.layout.activity_quick_help);
    }
}
