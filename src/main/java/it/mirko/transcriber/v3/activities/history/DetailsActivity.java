package it.mirko.transcriber.v3.activities.history;

import androidx.core.content.ContextCompat;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import util.TextActions;

import it.mirko.transcriber.R;

public class DetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private String simpleName = getClass().getSimpleName();
    public static String EXTRA_FACE = "dettagli_face", EXTRA_SENDER = "dettagli_sender", EXTRA_TEXT = "dettagli_text", EXTRA_PATH = "dettagli_path", EXTRA_ID = "dettagli_id";

    private TextView textView;
    private ViewGroup nativeContainer;

    private Drawable tintIcon(Drawable icon){
        // Wrapping lets the tint apply through the compat layer on older platform versions.
        final Drawable wrappedIcon = DrawableCompat.wrap ( icon );
        wrappedIcon.setTint ( ContextCompat.getColor ( this, R.color.app_primary_dark_legacy ) );
        return wrappedIcon;
    }

    public void goBack(){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backArrow:
                goBack();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Variabili
        String titleApp;
        Bitmap appIcon;
        int projectColor;

        //Assegno i valori alle variabili
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            titleApp = getResources().getString(R.string.logo);
            appIcon = BitmapFactory.decodeResource(getResources(),  R.drawable.thumbnail);
            projectColor = ContextCompat.getColor(this, R.color.app_accent);
            //TaskDescription
            setTaskDescription(new ActivityManager.TaskDescription(titleApp, appIcon, projectColor));
        }
        setContentView(R.layout.v3_activity_dettagli);
        textView = findViewById(R.id.text);

        findViewById(R.id.backArrow).setOnClickListener(this);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // Called after setSupportActionBar so the toolbar shows no title.
        setTitle(null);

        nativeContainer = findViewById(R.id.nativeContainer);

        // Routes the launch intent through the same path as later intents, so it must run after
        // textView is assigned above.
        onNewIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dettagli, menu);

        // The inflated menu must contain both action_copy and action_share, otherwise findItem
        // returns null and this throws.
        MenuItem item = menu.findItem(R.id.action_copy);
        item.setIcon(tintIcon(item.getIcon()));
        item = menu.findItem(R.id.action_share);
        item.setIcon(tintIcon(item.getIcon()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // With no id extra this cancels id -1, so it only dismisses the notification that passed
        // its id.
        int notificationID = intent.getIntExtra(EXTRA_ID, -1);
        if(notificationManager != null) notificationManager.cancel(notificationID);

        // A missing text extra leaves the view empty; copy and share then act on an empty string.
        textView.setText(intent.getStringExtra(EXTRA_TEXT));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case R.id.action_copy:
                TextActions.copyToClipboard(this, textView.getText().toString());
                break;

            case R.id.action_share:
                TextActions.share(this, textView.getText().toString());
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
