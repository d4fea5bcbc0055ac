package it.mirko.transcriber.v4.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Forwards the launching intent's action, type and stream to PreActivity2.
 */
public class LaunchPreActivity extends BaseActivity {
    private Uri streamUri;

    @Override
    void startPreActivity() {
        finish();
        Intent intent = new Intent(this, PreActivity2.class);
        intent.setAction(getIntent().getAction());
        intent.putExtra(Intent.EXTRA_STREAM, streamUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setType(getIntent().getType());
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the launching intent carries no EXTRA_STREAM; it is forwarded as is.
        streamUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
    }
}
