/*
 * Part of the stand-in for OpusLib (top.oply.opuslib, not served by any registry here): sends OpusConverter's
 * events to the app as OpusLib does, a broadcast "top.oply.oplayer.action.ui_receiver" with extra "EVENT_TYPE".
 */
package top.oply.opuslib;

import android.content.Context;
import android.content.Intent;

public class OpusConversionListener {
    public static final String ACTION_UI_RECEIVER = "top.oply.oplayer.action.ui_receiver";

    private final Context context;

    public OpusConversionListener(Context context) {
        this.context = context;
    }

    public void onEvent(int eventType) {
        Intent intent = new Intent(ACTION_UI_RECEIVER);
        intent.setPackage(context.getPackageName());
        intent.putExtra("EVENT_TYPE", eventType);
        context.sendBroadcast(intent);
    }
}
