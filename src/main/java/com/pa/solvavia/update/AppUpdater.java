/*
 * Downloads an APK from a URL into the public Downloads directory, then opens the system installer
 * on it. startUpdate derives a file name from the URL, or a random one, deletes any file already
 * at that path, and runs DownloadTask. DownloadTask's background step streams the response to disk
 * and publishes percentages. Its pre and post steps run on the UI thread: they acquire and release
 * a partial wake lock and report status through the optional UpdateListener. On success the
 * install intent is sent and the activity is finished; on failure the error text is shown in a
 * toast.
 */
package com.pa.solvavia.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public final class AppUpdater {

    public interface UpdateListener {
        void showMessage(String message);
        // Activity's own setProgress is final, so the listener's is named apart.
        void setDownloadProgress(int progress);
    }

    /**
     * May be null; each use below checks it first.
     */
    UpdateListener listener;
    /**
     * Used for the FileProvider lookup, startActivity and finish after a download.
     */
    public Activity activity;

    public AppUpdater(Activity activity, UpdateListener listener){
        this.activity=activity;
        this.listener=listener;
    }

    public void startUpdate(String url) {
        String file = fileNameFromUrl(url);
        // Used when the URL yields no name, giving a name such as update_1234.apk.
        if (TextUtils.isEmpty(file)) file = "update_" + (new Random().nextInt()) + ".apk";
        // The directory File is turned into its path string by concatenation.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + file;
        // delete if already file exists
        File fileToDelete=new File(path);
        // The delete result is not checked; FileOutputStream truncates an existing file anyway.
        if(fileToDelete.exists())fileToDelete.delete();
        DownloadTask downloadTask = new DownloadTask(activity, path);
        // execute runs doInBackground off the UI thread with url as sUrl[0].
        downloadTask.execute(url);
    }

    //get file name from url
    private static String fileNameFromUrl(String url) {
        // A null or malformed URL returns "", which makes startUpdate pick a random name.
        if (url == null) return "";
        // a URL that ends with its host has no file name
        try {
            String host = new URL(url).getHost();
            if (host.length() > 0 && url.endsWith(host)) return "";
        } catch (MalformedURLException e) {
            return "";
        }
        int length = url.length();
        int endIndex = url.lastIndexOf('?');
        if (endIndex == -1) endIndex = length;
        endIndex = Math.min(endIndex, length);
        int endI2 = url.lastIndexOf('#');
        if (endI2 == -1) endI2 = length; else endI2 = Math.min(endI2, length);
        int nameEnd = Math.min(endIndex, endI2);
        // the name starts after the last slash of the path, before any query or fragment
        int startIndex = url.lastIndexOf('/', nameEnd) + 1;
        return url.substring(startIndex, nameEnd);
    }

    private final class DownloadTask extends AsyncTask<String, Integer, String> {

        private PowerManager.WakeLock wakeLock;
        private Activity activity;
        /**
         * Full file path written by doInBackground and later handed to the installer.
         */
        private String destPath;

        public DownloadTask(Activity activity, String path) {
            this.activity=activity;
            this.destPath=path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // keep the CPU running during the download
            try {
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                }
                // 30*60*1000 ms bounds the hold, because onPostExecute, where the lock is
                // released, does not run for a cancelled task.
                wakeLock.acquire(30*60*1000L /*30 minutes*/);
            } catch (Exception e) {
            }
            if (listener!=null) listener.showMessage("Downloading Updates ...");
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // progress[0] is a 0 to 100 percentage from publishProgress.
            if (listener!=null) listener.setDownloadProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            wakeLock.release();
            // A non-null result is the error text from doInBackground; null means the file was
            // written.
            if (result != null)
                Toast.makeText(activity,"Download error: "+result+". Please try again", Toast.LENGTH_LONG).show();
            else {
                if (listener != null) listener.showMessage("Installing Updates ...");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Uri uri = Uri.parse("file://" + destPath);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(AppUpdater.this.activity,AppUpdater.this.activity.getApplicationContext().getPackageName() +
                            ".provider", new File(destPath));
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // Grants the installer read access to the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                AppUpdater.this.activity.startActivity(intent);
                // Finishes the activity after the installer has been started.
                AppUpdater.this.activity.finish();
            }

        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // This message becomes the toast text in onPostExecute.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(destPath);

                // The response is copied in 4096-byte chunks.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        // A cancelled task reports null, but AsyncTask then skips onPostExecute.
                        return null;
                    }
                    // total is a long so total * 100 cannot overflow for large files; for example,
                    // 50000 of 200000 bytes publishes 25.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, including a malformed URL or an I/O error, is returned as its
                // message string.
                return e.toString();
            } finally {
                // Both streams are closed even after an error; a failure while closing is ignored.
                try {
                    if (output != null) output.close();
                    if (input != null)input.close();
                } catch (IOException ignored) {
                }

                if (connection != null) connection.disconnect();
            }
            // null signals success to onPostExecute.
            return null;
        }
    }
}
