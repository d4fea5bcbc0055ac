package it.mirko.transcriber.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import it.mirko.transcriber.R;
import it.mirko.transcriber.transcription.WitTranscriber;
import it.mirko.transcriber.audio.chunks.AudioChunker;
import prefs.DeviceInfo;
import util.TextActions;
import top.oply.opuslib.OpusConverter;
import top.oply.opuslib.OpusConversionListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Converts a recording to .wav, splits it into chunks, transcribes them with WitTranscriber and
 * reports each recording in its own notification keyed by a time-based id. An id stays in
 * pendingIds while its transcription runs and sits in queuedPaths while it waits for the network.
 */
public class SpeechRecognitionService extends Service implements WitTranscriber.TranscriptionListener
{
    private WitTranscriber transcriber;
    private ConversionReceiver conversionReceiver;
    private NetworkReceiver networkReceiver;
    /**
     * Output .wav path of the latest startConversion; the conversion-finished broadcast
     * transcribes this path.
     */
    private String currentPath;
    /**
     * Id to .wav path. Entries are added for every started transcription and are kept after the
     * result arrives.
     */
    private HashMap<Integer, String> pathsById;
    private List<Integer> pendingIds;
    private HashMap<Integer, String> queuedPaths;
    private int currentId;
    /**
     * When true, a transcription that fails for lack of network is queued and retried
     * automatically on reconnect. When false, the failure notification offers a retry button
     * instead.
     */
    private boolean keepAlive;
    String logTag = "SRService";
    private DeviceInfo settings;


    //constructor method
    public SpeechRecognitionService()
    {
        this.pathsById = new HashMap<>();
        this.pendingIds = new ArrayList<>();
        this.queuedPaths = new HashMap<>();
        this.keepAlive = true;
    }

    //check network connection status
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // NetworkInfo is null when there is no default network, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //return the current time and date in form ddHHmmss
    public int generateId()
    {
        Date date = new Date();
        String strDateFormat = "ddHHmmss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(strDateFormat, Locale.US);
        // For example, the 15th at 14:30:59 gives "15143059", which is 15143059. The largest
        // value, 31235959, fits in an int. Ids are unique only to the second, and a leading zero
        // day such as "05..." parses to 5143059.
        return Integer.parseInt(dateFormat.format(date));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A plain Binder exposes no methods; clients talk to the service through start intents
        // only.
        return new Binder();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        createNotificationChannel();
        settings = new DeviceInfo(this);
        Log.e(logTag, "onCreate: ");

        //register Opus conversion receiver
        conversionReceiver = new ConversionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("top.oply.oplayer.action.ui_receiver");
        // From API 33 the export flag can be passed. NOT_EXPORTED only accepts broadcasts from
        // this app, so the converter's broadcast must be sent from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(conversionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(conversionReceiver,intentFilter);

        //register Network Connectivity Broadcaster
        networkReceiver = new NetworkReceiver();
        IntentFilter networkIntentFilter = new IntentFilter();
        // CONNECTIVITY_CHANGE is a sticky broadcast, so the receiver runs once right after
        // registering.
        networkIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // onDestroy unregisters under the same condition and must stay in step with it, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        if(keepAlive)
        {
            registerReceiver(networkReceiver, networkIntentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unfinished transcriptions lose their progress notifications and get one summary notice
        // under a fresh id.
        if(!pendingIds.isEmpty())
        {
            cancelAllNotifications();
            showResultNotification("System destroyed service before its completion", generateId());
        }
        Log.e(logTag, "onDestroy: ");

        unregisterReceiver(conversionReceiver);
        if(keepAlive)
            unregisterReceiver(networkReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            // The action must be non-null, since switching on a null String throws
            // NullPointerException. A null intent, as after a sticky restart, skips the switch.
            switch (intent.getAction())
            {
                case "it.demo.transcriber.ACTION_BACKGROUND":
                    // The list holds the .ogg input at index 0 and the .wav output at index 1.
                    List<String> paths = intent.getStringArrayListExtra("it.demo.transcriber.ACTION_EXTRA_BACKGROUND");
                    String inputPath = paths.get(0);
                    String outputPath = paths.get(1);

                    startConversion(inputPath, outputPath);

                    break;

                //action COPY to clipboard received
                case "it.demo.transcriber.ACTION_COPY":
                    String contentToCopy = intent.getStringExtra("it.demo.transcriber.EXTRA_COPY");
                    TextActions.copyToClipboard(SpeechRecognitionService.this, contentToCopy);
                    //stop service when nothing left to do
                    if(!keepAlive)
                    {
                        // Without keepAlive the service stops once nothing is transcribing. With
                        // it, the service stops once nothing is waiting for the network.
                        if(pendingIds.isEmpty())
                            stopSelf();
                    }
                    else
                    {
                        if(queuedPaths.isEmpty())
                            stopSelf();
                    }
                    break;

                //action SHARE received
                case "it.demo.transcriber.ACTION_SHARE":
                    String contentToShare = intent.getStringExtra("it.demo.transcriber.EXTRA_SHARE");
                    TextActions.share(SpeechRecognitionService.this, contentToShare);
                    //stop service when nothing left to do
                    if(!keepAlive)
                    {
                        if(pendingIds.isEmpty())
                            stopSelf();
                    }
                    else
                    {
                        if(queuedPaths.isEmpty())
                            stopSelf();
                    }
                    break;

                //action DELETE received
                case "it.demo.transcriber.ACTION_DELETE":
                    String path = intent.getStringExtra("it.demo.transcriber.EXTRA_DELETE");
                    Log.e(logTag, "onStartCommand: delete path " + path);
                    // -1 when the extra is absent, which matches no pending id.
                    int idPathToDelete = intent.getIntExtra("it.demo.transcriber.ACTION_EXTRA_ID",-1);
                    //stop service when nothing left to do
                    if(!pendingIds.contains(idPathToDelete))
                    {
                        queuedPaths.remove(idPathToDelete);
                        if(queuedPaths.isEmpty() && pendingIds.isEmpty())
                            stopSelf();
                    }
                    else
                    {
                        Log.e(logTag, "onStartCommand: ids " + pendingIds.toString());
                        Log.e(logTag, "onStartCommand: id " + idPathToDelete);
                        Log.e(logTag, "onStartCommand: index " + pendingIds.indexOf(idPathToDelete));
                        Log.e(logTag, "onStartCommand: id chosen by index "+pendingIds.get(pendingIds.indexOf(idPathToDelete)));
                        // indexOf is needed because List<Integer>.remove(int) removes by index,
                        // not by value.
                        pendingIds.remove(pendingIds.indexOf(idPathToDelete));
                        if(pendingIds.isEmpty())
                            stopSelf();

                    }
                    // A null path is ignored by deleteRecording.
                    deleteRecording(path, true);
                    break;

                //action TRY_AGAIN received
                case "it.demo.transcriber.ACTION_TRY_AGAIN":
                    String pathTryAgain = intent.getStringExtra("it.demo.transcriber.ACTION_EXTRA_TRY_AGAIN");
                    int idPendingRestart = intent.getIntExtra("it.demo.transcriber.ACTION_EXTRA_ID",-1);
                    showProgressNotification(idPendingRestart);

                    pendingIds.add(idPendingRestart);

                    pathsById.put(idPendingRestart, pathTryAgain);

                    // Chunks live in a directory named after the .wav without its extension, so
                    // /x/rec.wav becomes /x/rec. That directory must exist, since listFiles
                    // returns null otherwise.
                    File audio = new File(pathTryAgain.replace(".wav",""));

                    //build chunks List
                    List<File> chunks_try_again = new ArrayList<>();
                    for(int i = 0; i < audio.listFiles().length; i++)
                        chunks_try_again.add(audio.listFiles()[i]);

                    //start transcription on chunks
                    if(isNetworkAvailable())
                    {
                        transcriber = new WitTranscriber(settings.getApiKey());
                        transcriber.setChunks(chunks_try_again);
                        // The listener carries its own id, so the result reaches the right
                        // recording even though the transcriber field is replaced by each new
                        // start.
                        transcriber.setListener(new IdListener(idPendingRestart));
                        transcriber.start();
                    }
                    else
                        onTextResult(null, idPendingRestart);

                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startConversion(String inputPath, String outputPath)
    {
        // Set before converting because the finished broadcast reads it. A second conversion
        // started before the first finishes overwrites it.
        currentPath = outputPath;
        //Convert .ogg recording into required .wav recording
        OpusConverter opusConverter = OpusConverter.getInstance();
        int frequency = settings.getSampleRate();
        Log.e(logTag, "convert: frequency " + frequency);
        // With a sample rate of 16000 the options string is "--rate 16000".
        opusConverter.convert(inputPath, outputPath, "--rate " + frequency);
        opusConverter.setListener(new OpusConversionListener(SpeechRecognitionService.this));
    }

    /* ## TRANSCRIBING ## */
    //start the speech transcriber
    private void transcribeFile(File audio)
    {
        //prepare chunks for transcription
        AudioChunker chunker = new AudioChunker(audio, 25000);
        // split returns null when chunking fails; nothing is queued or notified then, only a toast
        // is shown.
        List<File> chunks = chunker.split();

        //proceed if chunk was correctly made
        if(chunks != null)
        {
            // The id must be in pathsById before showProgressNotification, since its dismiss
            // action carries the path read from the map.
            currentId = generateId();

            //add currentId to pendingIds
            pendingIds.add(currentId);

            //add path to paths associated with their id
            pathsById.put(currentId,currentPath);

            //show Loading... notification
            showProgressNotification(currentId);

            //start transcription on chunks
            if(isNetworkAvailable())
            {
                transcriber = new WitTranscriber(settings.getApiKey());
                transcriber.setChunks(chunks);
                transcriber.setListener(new IdListener(currentId));
                transcriber.start();
            }
            else
            {
                Log.e(logTag, "conversionDone: no connection");
                onTextResult(null, currentId);
            }
        }
        else
        {
            Toast.makeText(SpeechRecognitionService.this, getString(R.string.a_try_again), Toast.LENGTH_SHORT).show();
        }
    }

    //delete files when transcribing is done
    public void onTextResult(String result, int id)
    {
        //update notification to show the result
        if(pendingIds.contains(id))
        {
            int indexLast = pendingIds.size()-1;

            if(keepAlive)
            {
                if(result != null)
                {
                    showResultNotification(result, id);
                }
                else
                {
                    // With keepAlive, a null result clears notifications because the retry happens
                    // on reconnect rather than from a button.
                    cancelAllNotifications();
                }
            }
            else
                showResultNotification(result, id);

            //get info about this call
            String path = pathsById.get(id);

            Log.e(logTag, "onTextResult: "+ result);
            // The removal below boxes the id so List.remove(Object) removes by value; a bare int
            // would be taken as an index.
            Log.e(logTag, "onTextResult: "+ path);

            //delete recording files and chunks
            pendingIds.remove(Integer.valueOf(id));
            //transcription was successful
            if(result != null)
            {
                deleteRecording(path, true);
                if(keepAlive)
                {
                    //stop service when nothing left to do
                    if(pendingIds.isEmpty())
                        stopSelf();
                }
            }
            //transcription wasn't successful (path is queued for retry on network connection)
            else
            {
                // The .wav and .ogg are removed but the chunk directory is kept, because retries
                // transcribe the chunks.
                deleteRecording(path, false);
                if(keepAlive)
                {
                    // Queued ids are picked up by NetworkReceiver on the next connection.
                    queuedPaths.put(id, path);
                    Log.e(logTag, "onTextResult: adding value to queue" );
                }
            }
            //stop service when nothing left to do
            if(!keepAlive && pendingIds.isEmpty())
                stopSelf();

            Log.e(logTag, "onTextResult: ids " + pendingIds.toString() );
        }
    }

    //updates about the status of the transcription
    @Override
    public void onTextUpdate(int done, int total, String text)
    {
        Log.e(logTag, "onTextUpdate: "+ done + "/" + total);
        Log.e(logTag, "onTextUpdate: "+ text);
    }

    private void deleteRecording(String path, boolean deleteChunks)
    {
        if(path != null)
        {
            File audio_temp = new File(path);
            // For /x/rec.wav the companion files are /x/rec.ogg and the chunk directory /x/rec.
            File opus_temp = new File(path.replace(".wav",".ogg"));

            //delete recording
            boolean deleted = audio_temp.delete();
            // && short-circuits, so the .ogg is deleted only if the .wav was.
            deleted = deleted && opus_temp.delete();

            if(deleted)
            {
                Log.e(logTag, "deleted: "+ audio_temp );
                Log.e(logTag, "deleted: "+ opus_temp );
            }
            File f = new File(path);
            String fileName = audio_temp.getName();
            fileName = fileName.replace(".wav","");
            File chunks_dir = new File(f.getParent()+"/"+fileName);
            //delete chunks
            if(deleteChunks)
            {
                deleteRecursively(chunks_dir);
            }
        }
    }

    void deleteRecursively(File chunks_dir)
    {
        // Children go first because File.delete fails on a non-empty directory.
        if(chunks_dir.isDirectory())
        {
            File[] children = chunks_dir.listFiles();
            for(File child : children)
            {
                deleteRecursively(child);
            }
        }

        //delete chunk
        boolean deleted = chunks_dir.delete();
        if(deleted)
        {
            Log.e(logTag, "deleted: "+ chunks_dir );
        }
    }

    //## NOTIFICATIONS ##
    //create notification with text message. Set actions and icon based on the result
    private void showResultNotification(String resultMessage, int id)
    {
        Log.e(logTag, "createNotification: with id : " + id);
        CharSequence resultTitle;
        boolean can_copy, can_retry;
        int icon_error;
        int red_color;

        //set notification layout
        red_color = ContextCompat.getColor(this, android.R.color.holo_red_light);
        icon_error = R.drawable.ic_action_error;
        resultTitle = null;

        //determine type of error
        if(resultMessage == null)
        {
            resultMessage = getString(R.string.a_no_connection);
            can_copy = false;
            can_retry = true;
        }
        else if(resultMessage.equals(" ??? "))
        {
            resultMessage = getString(R.string.a_no_response);
            can_copy = false;
            can_retry = false;

        }
        else
        {
            can_copy = true;
            can_retry = false;
            icon_error = R.drawable.ic_action_done;
            red_color = ContextCompat.getColor(this, R.color.notification_color);
        }




        //build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.logo))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[0])
                .setSmallIcon(icon_error)
                .setContentTitle(resultTitle)
                .setColor(red_color)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(resultMessage))
                .setContentText(resultMessage);

        //set buttons
        if(can_retry)
        {
            //TRY AGAIN
            Intent intentTryAgain = new Intent(SpeechRecognitionService.this, SpeechRecognitionService.class);
            intentTryAgain.setAction("it.demo.transcriber.ACTION_TRY_AGAIN");
            intentTryAgain.putExtra("it.demo.transcriber.ACTION_EXTRA_TRY_AGAIN", pathsById.get(id));
            intentTryAgain.putExtra("it.demo.transcriber.ACTION_EXTRA_ID", id);
            // The id is also the request code, so each recording has its own PendingIntents.
            // Intents with the same id and action are replaced, along with their extras, by
            // FLAG_UPDATE_CURRENT.
            PendingIntent pi_tryAgain = PendingIntent.getService(this, id, intentTryAgain, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0,getString(R.string.a_try_again),pi_tryAgain);
            //DELETE
            Intent intentDelete = new Intent(SpeechRecognitionService.this, SpeechRecognitionService.class);
            intentDelete.setAction("it.demo.transcriber.ACTION_DELETE");
            intentDelete.putExtra("it.demo.transcriber.EXTRA_DELETE", pathsById.get(id));
            intentDelete.putExtra("it.demo.transcriber.ACTION_EXTRA_ID", id);
            PendingIntent piDelete = PendingIntent.getService(this, id, intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Swiping the notification away sends ACTION_DELETE, which drops the recording and its
            // chunks.
            builder.setDeleteIntent(piDelete);
        }
        if(can_copy)
        {
            //COPY TO CLIPBOARD
            Intent intentCopy = new Intent(SpeechRecognitionService.this, SpeechRecognitionService.class);
            intentCopy.setAction("it.demo.transcriber.ACTION_COPY");
            intentCopy.putExtra("it.demo.transcriber.EXTRA_COPY", resultMessage);
            PendingIntent piCopy = PendingIntent.getService(this, id, intentCopy, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0,getString(R.string.a_copy),piCopy);
            //SHARE
            Intent intentShare = new Intent(SpeechRecognitionService.this, SpeechRecognitionService.class);
            intentShare.setAction("it.demo.transcriber.ACTION_SHARE");
            intentShare.putExtra("it.demo.transcriber.EXTRA_SHARE", resultMessage);
            PendingIntent piShare = PendingIntent.getService(this, id, intentShare, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0,getString(R.string.a_share),piShare);
        }

        //show notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    //display a notification showing the progress of the transcription
    private void showProgressNotification(int id)
    {
        // The progress bar is indeterminate, so max and progress are ignored.
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, getString(R.string.logo))
                .setSmallIcon(R.drawable.ic_stat_transcriber)
                .setContentTitle(getString(R.string.a_connection_in_progress))
                .setColor(ContextCompat.getColor(this, R.color.notification_color))
                .setProgress(100, 0, true);

        //DELETE
        Intent intentDelete = new Intent(SpeechRecognitionService.this, SpeechRecognitionService.class);
        intentDelete.setAction("it.demo.transcriber.ACTION_DELETE");
        intentDelete.putExtra("it.demo.transcriber.EXTRA_DELETE", pathsById.get(id));
        intentDelete.putExtra("it.demo.transcriber.ACTION_EXTRA_ID", id);
        PendingIntent piDelete = PendingIntent.getService(this, id, intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Dismissing the progress notification cancels the job through ACTION_DELETE.
        builder.setDeleteIntent(piDelete);

        //show notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    //cancel a notification after received its ID
    private void cancelNotification(int id)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    //cancel all app's notifications
    private void cancelAllNotifications()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public void createNotificationChannel()
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String CHANNEL_ID = getString(R.string.logo);
            String name = getString(R.string.logo);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            //create channel
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            //show dots in launcher icon
            channel.setShowBadge(true);
            //register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
    }




    //hands the result of a transcription to the id it was started for
    class IdListener extends ContextWrapper implements WitTranscriber.TranscriptionListener
    {
        /**
         * Fixed per transcription; this is how concurrent results are told apart.
         */
        private final int id;

        IdListener(int id)
        {
            super(SpeechRecognitionService.this);
            this.id = id;
        }

        @Override
        public void onTextResult(String result)
        {
            SpeechRecognitionService.this.onTextResult(result, id);
        }

        @Override
        public void onTextUpdate(int done, int total, String text)
        {
            SpeechRecognitionService.this.onTextUpdate(done, total, text);
        }
    }

    /* ### Opus conversion events ### */
    class ConversionReceiver extends BroadcastReceiver
    {
        String tag = "OpusReceiver";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the event the log calls finished starts transcription, and it uses currentPath.
            switch(intent.getExtras().getInt("EVENT_TYPE",0))
            {
                case 3002:
                    Log.e(tag, "onReceive: conversion started" );
                    break;

                case 3001:
                    Log.e(tag, "onReceive: conversion finished" );
                    transcribeFile(new File(currentPath));
                    break;
                case 3003:
                    Log.e(tag, "onReceive: conversion failed" );
                    break;
            }
        }
    }

    //check network connectivity
    class NetworkReceiver extends BroadcastReceiver
    {
        String tag = "NetworkReceiver";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            //receive connection status
            if(action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
            {
                //start Transcriber
                if(isNetworkAvailable())
                {
                    Log.e(tag, "onReceive: connected");

                    //check for pending transcriptions
                    if(!queuedPaths.isEmpty())
                    {
                        // This loop iterates over a copy because entries are removed, and may be
                        // re-added by onTextResult, inside the loop. Removing from the live key
                        // set would throw ConcurrentModificationException.
                        for(final int id : new ArrayList<>(queuedPaths.keySet()))
                        {
                            String pathTryAgain = queuedPaths.remove(id);
                            Log.e(tag, "onReceive: id " + id + "  " + pathTryAgain);

                            showProgressNotification(id);

                            pendingIds.add(id);

                            pathsById.put(id, pathTryAgain);

                            File audio_pending = new File(pathTryAgain.replace(".wav",""));

                            if(audio_pending.exists())
                            {
                                //build chunks List
                                List<File> chunks_pending = new ArrayList<>();
                                for(int i = 0; i < audio_pending.listFiles().length; i++)
                                    chunks_pending.add(audio_pending.listFiles()[i]);

                                //start transcription on chunks
                                if(isNetworkAvailable())
                                {
                                    transcriber = new WitTranscriber(settings.getApiKey());
                                    transcriber.setChunks(chunks_pending);
                                    transcriber.setListener(new IdListener(id));
                                    transcriber.start();
                                }
                                else
                                    onTextResult(null, id);
                            }
                            else
                            {
                                cancelNotification(id);
                                // The id was just added, so indexOf finds it, and removal is by
                                // index.
                                pendingIds.remove(pendingIds.indexOf(id));
                                pathsById.remove(id);
                            }
                        }
                    }
                }
                else
                    cancelAllNotifications();
            }
        }
    }
}
