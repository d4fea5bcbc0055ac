package it.mirko.transcriber.v4.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import it.mirko.transcriber.R;
import it.mirko.transcriber.v3.activities.settings.SettingsActivity;

public class BuyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);

        Button buyButton = findViewById(R.id.action_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Finishing first keeps this screen out of the back stack behind settings.
                finish();
                Intent intent = new Intent(BuyActivity.this, SettingsActivity.class);
                // Only this action string is passed, and SettingsActivity decides how to react to
                // it.
                intent.setAction("aware_remove_ads");
                startActivity(intent);
            }
        });
    }
}
