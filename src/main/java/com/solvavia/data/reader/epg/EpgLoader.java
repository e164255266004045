/*
 * Downloads XMLTV programme guides over HTTP on a background AsyncTask and hands the parsed result
 * to an EpgLoadListener on the main thread. LoadTask.doInBackground fetches each given URL in
 * turn. It gunzips the body when the headers or file name suggest gzip, then streams it into
 * XmlTvParser, publishing a counter that rises with each channel parsed. If the parser's shared
 * programme map and the repository listing are both already populated, no download happens and the
 * repository listing is returned instead. Failures are counted per URL rather than stopping the
 * loop, so the listener may receive a value and an error together.
 */
package com.solvavia.data.reader.epg;

import android.content.Context;
import android.os.AsyncTask;

import com.pa.solvavia.data.ActivationManager;
import com.pa.solvavia.data.EpgRepository;
import com.pa.solvavia.data.ServerConfig;
import com.pa.solvavia.util.TaskResult;

import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class EpgLoader {

    public Context context;

    /**
     * May be null; each callback checks it before calling.
     */
    EpgLoadListener listener;

    public EpgLoader(EpgLoadListener listener) {
        this.listener = listener;
    }

    public final class LoadTask extends AsyncTask<URL, Integer, TaskResult<XmlTvParser.EpgData>> {

        /**
         * Shared across every URL of one run, so the count keeps rising from one document to the
         * next instead of restarting.
         */
        AtomicInteger progress = new AtomicInteger(0);

        @Override
        protected final TaskResult<XmlTvParser.EpgData> doInBackground(URL... params) {
            return loadEpg(params);
        }

        @Override
        protected final void onProgressUpdate(Integer[] values) {
            super.onProgressUpdate(values);
            // A null progress entry is reported as -1, and nothing is sent without a listener.
            if (values != null && values.length > 0 && listener != null) {
                listener.onProgress(values[0] != null ? values[0] : -1);
            }
        }

        @Override
        protected final void onPostExecute(TaskResult<XmlTvParser.EpgData> result) {
            super.onPostExecute(result);
            if (listener != null) {
                // Runs on the main thread; result can be null when the download branch runs with
                // no URLs, since then nothing in loadEpg creates one.
                listener.onResult(result);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        private TaskResult<XmlTvParser.EpgData> loadEpg(URL... urls) {

            TaskResult<XmlTvParser.EpgData> result = null;
            XmlTvParser.ParseResult data = null;
            XmlTvParser.EpgData epgData = EpgRepository.getListing();
            // The download is skipped only when both the parser's programme map and the repository
            // listing's channels are non-empty; if either is empty, every URL is fetched.
            if (!(XmlTvParser.programmesByChannel != null && XmlTvParser.programmesByChannel.size() > 0
                    && epgData.channels != null && epgData.channels.size() > 0)) {

                OkHttpClient httpClient = new OkHttpClient();

                OkHttpClient.Builder builder = httpClient.newBuilder();
                builder.followRedirects(true);
                builder.followSslRedirects(true);
                final OkHttpClient httpsClient = builder.build();

                int nSuccessfulURLs = 0;

                for (URL url : urls) {
                    try {
                        String userAgent;
                        // Without an activation the platform's default http.agent is used; with
                        // one, its first configured agent, or a fixed fallback string when that
                        // list is empty.
                        if (ActivationManager.activation == null) {
                            userAgent = System.getProperty("http.agent");
                        } else {
                            ServerConfig config = ActivationManager.activation;
                            userAgent = config.getUserAgents().length > 0 ? config.getUserAgents()[0]
                                    : String.format(Locale.US, "NEXTIPTV CWB %s (%d)", "1.0.0", 2);
                        }

                        // Setting Accept-Encoding by hand turns off OkHttp's transparent
                        // decompression, which is why the body is unwrapped with GZIPInputStream
                        // below.
                        Request request = new Request.Builder()
                                .url(url)
                                .method("GET", null)
                                .header("User-Agent", userAgent)
                                .header("Accept-Encoding", "gzip")
                                .build();


                        Response response;



                        response = httpsClient.newCall(request).execute();



                        ResponseBody body = response.body();
                        if (body != null) {

                            String urlStr = url.toString();
                            String contentType = response.header("Content-Type") == null ? "" : response.header("Content-Type");
                            String contentEncoding = response.header("Content-Encoding") == null ? "" : response.header("Content-Encoding");
                            String contentDisposition = response.header("Content-Disposition") == null ? "" : response.header("Content-Disposition");

                            // Gzip is guessed from any of three headers mentioning gzip or from a
                            // .gz URL; for example, a .gz file served with plain headers is still
                            // decompressed.
                            final boolean isGzip =
                                    contentType.contains("gzip") ||
                                            contentEncoding.contains("gzip") ||
                                            contentDisposition.contains("gzip") ||
                                            urlStr.endsWith(".gz");


                            // Each successful parse replaces data, but the parser returns its
                            // shared cached lists, so channels from earlier URLs are still
                            // included.
                            data = XmlTvParser.parse(isGzip ? new GZIPInputStream(body.byteStream()) : body.byteStream(), new XmlTvParser.ProgressListener() {
                                @Override
                                public void onProgress() {
                                    publishProgress(progress.incrementAndGet()); // increment for every channel found
                                }
                            });
                        } else {
                            throw new RuntimeException("Null Response body");
                        }
                        ++nSuccessfulURLs;
                    } catch (Exception e) {
                        // Only the first exception is kept; later failures just increase
                        // failedTasks. An IllegalArgumentException from a malformed channel,
                        // programme or icon lands here too.
                        if (result == null) {
                            result = new TaskResult<>(e);
                        }
                        result.failedTasks++;
                        continue;
                    }
                    // Checked only after a successful URL, since a failure continues past it.
                    if (isCancelled())
                        break;
                }
                // A partial run, for example two URLs with one failing, yields the stored
                // exception plus a value, with failedTasks 1 and completedTasks 1.
                if (nSuccessfulURLs > 0 && data != null) {
                    if (result == null) {
                        result = new TaskResult<>(XmlTvParser.toEpgData(data));
                    } else {
                        result.value = XmlTvParser.toEpgData(data);
                    }
                    result.completedTasks = nSuccessfulURLs;
                }
            } else {
                // Returns the repository listing as it is, without touching the task counters.
                result = new TaskResult<>(epgData);
            }
            return result;
        }
    }
}
