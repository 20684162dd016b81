/*
 * Downloads one URL on a background thread into a .plist file in the app's private "Documents"
 * directory. The file is named after the reason given to the constructor. doInBackground returns
 * null on success and an error text otherwise. onPostExecute then branches on that result on the
 * UI thread, either showing a toast or passing the reason and the saved File to the
 * OnTaskCompleted listener.
 */
package com.dratavel.truthordare.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.dratavel.truthordare.Managers.DataManager.OnTaskCompleted;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private OnTaskCompleted listener;
    private String reason;
    private String uniqueFileName;

    public DownloadTask(Context context, OnTaskCompleted listener, String reason) {
        this.context = context;
        this.listener = listener;
        this.reason = reason;
        // The reason doubles as the file name. Two tasks started with the same reason therefore
        // write to the same file.
        this.uniqueFileName = this.reason;
        Log.i("",String.format("#START# reason = %s \n unique File Name = %s",reason,uniqueFileName));
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Only the first argument passed to execute is used as the URL.
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 reply becomes an error string and nothing is written. onPostExecute
                // then shows it as a toast.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // Context.getDir creates the private directory if it does not exist yet. onPostExecute
            // builds the same path again to locate the result.
            File documentsDirectory = context.getDir("Documents",Context.MODE_PRIVATE);

            output = new FileOutputStream(String.format("%s/%s",documentsDirectory,String.format("%s.plist",this.uniqueFileName)));

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // The body is copied in 4096-byte chunks until read returns -1 at the end of the
            // stream.
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    input.close();
                    // On cancellation the task returns null. AsyncTask then calls onCancelled
                    // instead of onPostExecute, so the listener is not notified.
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any exception, including a malformed URL or a write error, is turned into its
            // toString and reported as the error result.
            return e.toString();
        } finally {
            // Both streams are closed whether the method succeeded or failed. A failure while
            // closing is ignored, so it cannot replace the result already chosen.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        // A non-null result always means failure. Success is signalled only by null.
        if (result != null)
            Toast.makeText(context,"Download error: "+result, Toast.LENGTH_LONG).show();
        else
        {
            File documentsDirectory = context.getDir("Documents",Context.MODE_PRIVATE);
            File downloadedFile = new File(documentsDirectory, String.format("%s.plist",uniqueFileName));

            Log.i("",String.format("#FINISH# reason = %s \n unique File Name = %s",reason,uniqueFileName));

            // The listener is called on the UI thread with the same reason the task was built
            // with, so one listener can tell several downloads apart.
            listener.onTaskCompleted(reason,downloadedFile,context);
        }
    }
}
