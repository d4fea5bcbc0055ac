package it.mirko.transcriber.v4.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that only hands the shared voice note on: once it is created, it starts the next screen.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Subclasses start the next screen here with the shared voice note.
     */
    abstract void startPreActivity();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate and onStart, so its views and intent are
        // ready by then.
        startPreActivity();
    }
}
