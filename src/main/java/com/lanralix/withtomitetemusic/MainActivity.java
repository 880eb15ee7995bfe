/*
 * Searches a music service for tracks, lists each hit as a row with play and download buttons,
 * streams a chosen track with MediaPlayer and queues downloads with the system DownloadManager.
 * The search button calls search, which builds three paged URLs and hands them to doAsyncTask.
 * That task fetches and joins them through GET off the main thread, then passes the result to
 * getJson on the main thread to build the rows. Each row's TrackButtonListener starts
 * asyncTaskListen or downloadAsyn. Several parts share state: the mediaPlayer field is replaced by
 * listen and read by the stop button and by asyncTaskListen, songfile is written by download and
 * read by the download toast, and loc picks the URL and JSON format in every step.
 */
package com.lanralix.withtomitetemusic;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the search box, the result list and the now-playing bar (image, title, stop
 * button), and routes network work through the inner AsyncTask classes.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Container that receives one inflated row per track; search empties it before each new query.
     */
    public LinearLayout resultsLayout;
    ImageView stopButton;
    EditText editText;
    /**
     * Source selector read by getJson, listen, download and search; "US" picks the Jamendo format
     * and any other value picks SoundCloud.
     */
    public String loc;
    MediaPlayer mediaPlayer;
    public ProgressDialog progressDialog;
    ImageView playingImage;
    TextView playingTitle;
    public String searchedMusic;
    /**
     * Title of the most recent download; download sets it on a worker thread and downloadAsyn
     * reads it back for its toast.
     */
    public String songfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        resultsLayout = findViewById(R.id.linlayo);
        editText = findViewById(R.id.editText);
        // Tapping the search field clears the previous query so a new one can be typed at once.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        this.loc = getResources().getConfiguration().locale.getCountry();
        // Overrides the device country, so the SoundCloud source is always used
        this.loc="z";
        mediaPlayer = new MediaPlayer();
        stopButton = findViewById(R.id.cPlay);
        playingImage = findViewById(R.id.cImage);
        playingTitle = findViewById(R.id.cMusic);
        // isPlaying is checked first so a tap with nothing playing only shows a toast; after stop
        // the bar is hidden until asyncTaskListen shows it again.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mediaPlayer.isPlaying()) {
                    Toast.makeText(MainActivity.this, "No music is playing!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Stopped!", Toast.LENGTH_SHORT).show();
                    mediaPlayer.stop();
                    stopButton.setVisibility(View.INVISIBLE);
                    playingImage.setVisibility(View.INVISIBLE);
                    playingTitle.setVisibility(View.INVISIBLE);

                }
            }
        });
    }

    /**
     * Fetches urls[0..2] in order with a new HttpClient for each and returns their bodies joined
     * into one JSON array string, or "-1" if any step throws. Lines from readLine are appended
     * without line breaks, and the join assumes each body starts with "[" and ends with "]" as its
     * last character.
     */
    public String GET(String... urls) {
        InputStream inputStream = null;
        StringBuilder result = new StringBuilder();
        String output = null;
        try {
            int joinIndex =0;
            // Exactly three URLs are read, so urls must hold at least three, and all three pages
            // land in one string.
            for(int i=0;i<3;i++) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse httpResponse = httpclient.execute(new HttpGet(urls[i]));
                inputStream = httpResponse.getEntity().getContent();
                if (inputStream != null) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                }
                httpclient.getConnectionManager().shutdown();
                // Joins the three JSON arrays into one: the closing bracket of each
                // earlier page becomes a comma and the next page's opening bracket is removed
                if(i==0){
                    result.deleteCharAt(result.length()-1);
                    result.append(",");
                    joinIndex= result.length();
                }
                if(i==1){
                    result.deleteCharAt(joinIndex);
                    result.deleteCharAt(result.length()-1);
                    result.append(",");
                    joinIndex= result.length();
                }
                if(i==2){
                    result.deleteCharAt(joinIndex);
                }

            }

            Log.d("MainActivity", result.toString());
            output = result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // "-1" is the failure marker that doAsyncTask.onPostExecute compares against; nothing
            // already read is returned.
            output = "-1";
        }
        return output;
    }

    /**
     * Parses the joined search result and appends one row per track to resultsLayout. It must run
     * on the main thread because it inflates views. Any JSONException, including a missing field
     * in a single entry, stops the loop, and rows added before that point stay on screen.
     */
    public void getJson(String result) {
        try {
            JSONArray jsonArray;
            // loc is always "z" after onCreate, so the "US" branches here and in listen, download
            // and search are never taken.
            if (!loc.equals("US"))
                jsonArray = new JSONArray(result);
            else {
                JSONObject jsonObject = new JSONObject(result);
                jsonArray = jsonObject.getJSONArray("results");
            }

            // For SoundCloud each entry supplies id, title and artwork_url; for the "US" format
            // the array sits under "results" and uses name and image instead.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id,title,image;
                if(!loc.equals("US")) {
                    id = jsonObject.getString("id");
                    title = jsonObject.getString("title");
                    image = jsonObject.getString("artwork_url");
                }
                else{
                    id = jsonObject.getString("id");
                    title = jsonObject.getString("name");
                    image = jsonObject.getString("image");
                }
                LinearLayout lay;
                // Inflating with a null parent means the row's own layout params are not applied
                // until addView attaches it.
                lay = (LinearLayout) getLayoutInflater().inflate(R.layout.layot, null);
                ImageButton play;
                ImageButton download;
                play = lay.findViewById(R.id.play);
                download = lay.findViewById(R.id.download);
                TextView tt = lay.findViewById(R.id.textView);
                if(loc.equals("US"))
                    tt.setVisibility(View.VISIBLE);
                // The title and artwork views are found by position rather than by id: the
                // CardView is the row's first child, its first child holds the image at index 0
                // and the title at index 1, so reordering R.layout.layot breaks these casts.
                CardView card = (CardView) lay.getChildAt(0);
                ViewGroup cardContent = (ViewGroup) card.getChildAt(0);
                TextView titleView = (TextView) cardContent.getChildAt(1);
                titleView.setText(title);
                // Action 0 plays and 1 downloads; both listeners carry the same id, title and
                // image for this entry.
                play.setOnClickListener(new TrackButtonListener(id,title,image,0));
                download.setOnClickListener(new TrackButtonListener(id,title,image,1));
                // Artwork is loaded asynchronously by Picasso and cropped to 60 by 60 pixels, so a
                // row can appear before its image does.
                Picasso.with(this).load(image).resize(60,60).centerCrop().into((ImageView)cardContent.getChildAt(0));
                resultsLayout.addView(lay);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    /**
     * Builds the stream URL from the track id, prepares the new player synchronously and starts
     * it. It is called from asyncTaskListen.doInBackground, so the blocking prepare happens off
     * the main thread. On IOException it returns before start, which asyncTaskListen later reads
     * as not playing.
     */
    public void listen(String id, String title, String image) {


        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // A fresh player is created for every track, after the old one is released, and the stop
        // button works on whichever player is current.
        mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        try {
            if(!loc.equals("US"))
            mediaPlayer.setDataSource("https://api.soundcloud.com/tracks/" + id + "/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID");
            else
                mediaPlayer.setDataSource("https://api.jamendo.com/v3.0/tracks/file/?client_id=YOUR_JAMENDO_CLIENT_ID&id="+id);

            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        mediaPlayer.start();


    }

    /**
     * Records the title in songfile and queues one DownloadManager request for the same stream URL
     * that listen uses.
     */
    public void download(String id, String title) {

        songfile=title;
        String url;
        if(!loc.equals("US"))
          url="https://api.soundcloud.com/tracks/" + id + "/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
        else
            url="https://api.jamendo.com/v3.0/tracks/file/?client_id=YOUR_JAMENDO_CLIENT_ID&id="+id;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("");
        request.setTitle(songfile);
        // Allowing the media scanner lets the finished file show up in music apps, and the visible
        // notification reports progress while it downloads.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // The file lands in the public Downloads folder named after the title plus ".mp3"; a title
        // like "AC/DC" is saved as "AC_DC.mp3".
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileNameFor(songfile) + ".mp3");

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    /**
     * Replaces both slash kinds so a title cannot add directory levels to the download path; other
     * characters are kept as they are.
     */
    private static String fileNameFor(String title) {
        return title.replace('/', '_').replace('\\', '_');
    }

    /**
     * Back press asks for confirmation; only "Yes" finishes the activity, while "No" and
     * dismissing the dialog leave it open.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit")
                .setMessage("Are you sure you want to exit from the application?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * "rate" and "downloadFolder" show dialogs and report the item as handled; other ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog.Builder builder;
        switch (item.getItemId()) {
            case R.id.rate:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Rating")
                        .setMessage("If you like the app, then you can rate us on Google Play")
                        .setPositiveButton("RATE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String appPackageName = getPackageName();
                                try {
                                    // Setting the package aims the market: link at the Play Store
                                    // app; if no such activity exists the catch opens the web page
                                    // for the same package instead.
                                    Intent t = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                    t.setPackage("com.android.vending");
                                    startActivity(t);
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
                return true;

            case R.id.downloadFolder:
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Downloads").setMessage(R.string.downloadIconButton).setPositiveButton("okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                break;
            default:
                return super.onOptionsItemSelected(item);


        }
        return true;
    }

    /**
     * Handler for the search button, presumably wired by onClick in the layout since it takes a
     * View. Whitespace runs become single hyphens, so "daft  punk" is sent as "daft-punk"; a blank
     * query does nothing.
     */
    public void search(View v) {
        String q = editText.getText().toString().replaceAll("\\s+", "-");
        if (q.length() > 0) {
                // Old rows are removed before the request starts, so the list stays empty until
                // the new result arrives.
                resultsLayout.removeAllViews();
                searchedMusic = q;
                Log.d("MainActivity", searchedMusic);
                String soundcloudUrl = "http://api.soundcloud.com/tracks?client_id=YOUR_SOUNDCLOUD_CLIENT_ID&q=" + Uri.encode(searchedMusic) + "&offset=";
                Log.d("MainActivity", soundcloudUrl);
            String jamendoUrl= "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_JAMENDO_CLIENT_ID&format=jsonpretty&search="+searchedMusic;
                // The three SoundCloud URLs differ only in offset, 0, 10 and 20, giving the three
                // consecutive pages that GET joins. The "US" path passes one URL three times
                // because GET always reads three.
                if(!loc.equals("US"))
                    new doAsyncTask().execute(soundcloudUrl + "0", soundcloudUrl + "10", soundcloudUrl + "20");
                else
                    new doAsyncTask().execute((jamendoUrl),(jamendoUrl),(jamendoUrl));



        }
    }

    /**
     * Runs GET on a background thread and hands its string to getJson back on the main thread.
     */
    public class doAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return GET(urls);
        }

        @Override
        protected void onPostExecute(String result) {
            // After this toast getJson still runs, and parsing "-1" as an array throws a
            // JSONException that getJson catches, so no rows are added.
            if (result.equals("-1"))
                Toast.makeText(MainActivity.this, "Search failed!", Toast.LENGTH_SHORT).show();
            getJson(result);
        }

    }

    /**
     * Takes id, title and image URL in that order; doInBackground returns the same array so
     * onPostExecute can fill the now-playing bar.
     */
    public class asyncTaskListen extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... s) {
            listen(s[0], s[1], s[2]);
            return s;
        }

        @Override
        protected void onPostExecute(String[] s) {
            // listen returns without starting when prepare fails, so not playing here means the
            // track could not be played and the bar stays hidden.
            if (!mediaPlayer.isPlaying()) {
                Toast.makeText(MainActivity.this, "Can't play this track!", Toast.LENGTH_SHORT).show();
                return;
            }
            playingImage.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            playingTitle.setVisibility(View.VISIBLE);
            playingTitle.setText(s[1]);
            Picasso.with(MainActivity.this).load(s[2]).resize(50, 50).centerCrop().into(playingImage);
            Toast.makeText(MainActivity.this, "Playing...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes id and title and reports "1" when the download was queued or "-1" when storage
     * permission is missing.
     */
    private class downloadAsyn extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Runtime permission is requested only on API 23 and later; earlier versions grant it
            // at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                }
            }
        }

        /**
         * The permission dialog is answered asynchronously, so this check sees only what is
         * granted at this moment; when it is not, no request is queued and onPostExecute shows
         * nothing.
         */
        @Override
        protected String doInBackground(String... s) {
            String status;
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // download only enqueues a DownloadManager request. The system service does the
                // transfer and shows its own notification.
                download(s[0], s[1]);
                status = "1";
            } else
                status = "-1";
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if (status.equals("1")) {
                Toast.makeText(MainActivity.this, songfile + " Downloading...", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Click listener for one result row's button, holding the track data captured when getJson
     * built the row.
     */
    class TrackButtonListener implements View.OnClickListener {
        private String musicId;
        private String musicTitle;
        private String imageUrl;
        /**
         * 0 starts playback and 1 starts a download; any other value makes a click do nothing.
         */
        private int action;
        TrackButtonListener(String musicId,String musicTitle,String imageUrl,int action){
            this.musicId=musicId;
            this.musicTitle=musicTitle;
            this.imageUrl=imageUrl;
            this.action=action;
        }
        @Override
        public void onClick(View v) {
            // Each click starts a new task instance because an AsyncTask can be executed only
            // once.
            if(action==0){
                new asyncTaskListen().execute(musicId,musicTitle,imageUrl);
            }
            else if(action==1){
                new downloadAsyn().execute(musicId,musicTitle);
            }

        }
    }
}
