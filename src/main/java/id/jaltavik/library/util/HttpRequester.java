/*
 * Sends HTTP POST requests in the background and reports their outcome to one shared Callback,
 * keyed by an id that each send call returns at once. sendRequest flattens the header and form
 * maps into JSON array strings of param/value objects, dropping entries with an empty key or
 * value. It then starts a DownloadTask with the id, URL and those two strings, and keeps the task
 * in a list so cancelAll can reach it. The task rebuilds the request and runs it through
 * NetworkUtils' HTTP client. It reads a 200 body line by line, sending progress as JSON strings
 * that are parsed back on the UI thread. On completion the task removes itself from the list and
 * picks onSuccess, onFailure or onError from the result's status code.
 */
package id.jaltavik.library.util;

import android.os.AsyncTask;

import id.jaltavik.library.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for connecting and download string from server
 */

public class HttpRequester {

    /**
     * Holds the tasks that have been started and not yet finished. Tasks are added in sendRequest
     * and removed in deliverResult, and cancelAll only marks them without removing them.
     */
    private ArrayList<DownloadTask> tasks = new ArrayList<>();
    /**
     * Read when each task delivers progress or its result, not when it starts, so changing it
     * affects requests already running; a null callback silently drops every result.
     */
    private Callback callback;

    /**
     * A POST with no headers and no form body.
     */
    public String send(String url) {
        return send(url, null);
    }

    /**
     * The params become the form body of a POST; no custom headers are sent.
     */
    public String send(String url, Map<String, String> params) {
        return sendRequest(url, null, params);
    }

    public String sendRequest(String url, Map<String, String> header, Map<String, String> post) {
        // The id is the current time in milliseconds followed by a random number from 0 to 9999,
        // both as decimal text. For example, 123456 and 78 give "12345678". Two calls are not
        // guaranteed distinct ids.
        String connectionId = String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt(10000));
        String p_header = null;
        // Entries with an empty or null key or value are skipped. If none remain, p_header stays
        // null and no headers are sent.
        if (header != null) {
            try {
                boolean add = false;
                JSONArray array = new JSONArray();
                for (Map.Entry<String, String> e : header.entrySet()) {
                    if (!Validator.isEmpty(e.getKey()) && !Validator.isEmpty(e.getValue())) {
                        JSONObject obj = new JSONObject();
                        obj.put("param", e.getKey());
                        obj.put("value", e.getValue());
                        array.put(obj);
                        add = true;
                    }
                }
                if (add) {
                    p_header = array.toString();
                }
            } catch (Exception e) {
                e.getMessage();
                p_header = null;
            }
        }
        // Flattened the same way as the headers; a map with no usable entry sends no body.
        String p_post = null;
        if (post != null) {
            try {
                boolean add = false;
                JSONArray array = new JSONArray();
                for (Map.Entry<String, String> e : post.entrySet()) {
                    if (!Validator.isEmpty(e.getKey()) && !Validator.isEmpty(e.getValue())) {
                        JSONObject obj = new JSONObject();
                        obj.put("param", e.getKey());
                        obj.put("value", e.getValue());
                        array.put(obj);
                        add = true;
                    }
                }
                if (add) {
                    p_post = array.toString();
                }
            } catch (Exception e) {
                e.getMessage();
                p_post = null;
            }
        }
        DownloadTask task = new DownloadTask();
        // The four strings arrive in doInBackground in this order: id, URL, headers, post. Null
        // header or post strings mean none.
        task.execute(connectionId, url, p_header, p_post);
        tasks.add(task);
        // Returned before the request runs; every callback for this request carries this same id.
        return connectionId;
    }

    /**
     * Cancel all running task
     */
    public void cancelAll() {
        // Calls the task's own cancel(), not AsyncTask.cancel. onPostExecute therefore still runs,
        // and deliverResult reports each cancelled task through onFailure.
        for (DownloadTask task : tasks) {
            task.cancel();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Methods are invoked from onPostExecute and onProgressUpdate, so they run on the UI thread.
     */
    public interface Callback {

        /**
         * data is the whole response body with its line breaks removed; it is called only for HTTP
         * 200.
         */
        public void onSuccess(String connectionID, String url, String data);

        /**
         * statusCode is the HTTP status for non-200 replies, or 0 for local failures such as an
         * invalid URL, bad header or post data, a connection error or a read error.
         */
        public void onError(String connectionID, String url, int statusCode, String description);

        /**
         * All three numbers are -1 when the server sends no content length.
         */
        public void onProgress(String connectionID, String url, long transferred, long total, int percentage);

        /**
         * Reported for a cancelled request, whether it was stopped by cancelAll or ended with
         * status -1.
         */
        public void onFailure(String connectionID, String url);
    }

    /**
     * Status codes carry extra meanings: 200 is success with a body, -1 is a cancellation, and 0
     * is a local error with a message; any other code is an HTTP error.
     */
    private class Result {
        private String connectionId;
        private String url;
        private int statusCode;
        private String message;
        private String body;

        private Result(String connectionId, String url, int statusCode, String message, String body) {
            this.connectionId = connectionId;
            this.url = url;
            this.statusCode = statusCode;
            this.message = message;
            this.body = body;
        }
    }

    private class DownloadTask extends AsyncTask<String, String, Object> {
        /**
         * Created in the background thread and aborted from the caller's thread in cancel(); stays
         * null until the URL has been checked.
         */
        private HttpPost request;
        /**
         * Volatile because cancel() writes it on the caller's thread while download() reads it on
         * the background thread between steps.
         */
        private volatile boolean cancelled = false;

        /**
         * Cancel task
         */
        private void cancel() {
            if (request != null) {
                try {
                    request.abort();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            cancelled = true;
        }

        protected Result download(String... args) {
            Result result = null;
            String connectionId = args[0];
            String url = args[1];
            String p_header = args[2];
            String p_post = args[3];
            if (url.equals("")) {
                return new Result(connectionId, url, 0, "Invalid url", null);
            } else {
                String check = url.toLowerCase();
                if (!(check.startsWith("http://") || check.startsWith("https://"))) {
                    url = "http://" + url;
                } else if (check.equals("http://") || check.equals("https://")) {
                    return new Result(connectionId, url, 0, "Invalid url", null);
                }
            }
            request = new HttpPost(url);
            // Headers are rebuilt from the JSON made in sendRequest; any parse error aborts the
            // request with "Error header".
            if (p_header != null) {
                try {
                    JSONArray array = new JSONArray(p_header);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        request.setHeader(obj.getString("param"), obj.getString("value"));
                    }
                } catch (Exception e) {
                    return new Result(connectionId, url, 0, "Error header", null);
                }
            }
            if (p_post != null) {
                try {
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                    try {
                        JSONArray array = new JSONArray(p_post);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String param = obj.getString("param");
                            String value = obj.getString("value");
                            // Empty pairs are filtered again here, since the JSON could in
                            // principle contain them.
                            if (!Validator.isEmpty(param) && !Validator.isEmpty(value)) {
                                nameValuePairs.add(new BasicNameValuePair(param, value));
                            }
                        }
                    } catch (Exception e) {
                        return new Result(connectionId, url, 0, "Error post", null);
                    }
                    if (nameValuePairs.size() > 0) {
                        // The outer catch covers a failure in building the form entity, reported
                        // as "Error http post".
                        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    }
                } catch (Exception e) {
                    return new Result(connectionId, url, 0, "Error http post", null);
                }
            }
            HttpResponse response = null;
            try {
                // Any failure here, including an abort by cancel(), returns status 0 at once;
                // deliverResult still turns it into onFailure if cancelled was set.
                response = NetworkUtils.getHttpClient().execute(request);
            } catch (Exception e) {
                return new Result(connectionId, url, 0, "Can't connect to server 1", null);
            }
            if (cancelled) {
                result = new Result(connectionId, url, -1, "Cancel", null);
            } else if (response == null) {
                result = new Result(connectionId, url, 0, "Can't connect to server", null);
            } else {
                int statusCode = response.getStatusLine().getStatusCode();
                String reasonPhrase = response.getStatusLine().getReasonPhrase();
                // For a non-200 reply the body is closed unread to free the connection; only the
                // status code and reason phrase are kept.
                if (statusCode != 200) {
                    try {
                        response.getEntity().getContent().close();
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    result = new Result(connectionId, url, statusCode, reasonPhrase, null);
                } else {
                    InputStream in = null;
                    long length = 0;
                    try {
                        in = response.getEntity().getContent();
                        // getContentLength is negative when the length is unknown, which selects
                        // the branch without percentages below.
                        length = response.getEntity().getContentLength();
                    } catch (Exception e) {
                        return new Result(connectionId, url, 0, "Error read data from server", null);
                    }
                    if (cancelled) {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }
                        result = new Result(connectionId, url, -1, "Cancel", null);
                    } else if (in == null) {
                        result = new Result(connectionId, url, 0, "Error read data from server", null);
                    } else {
                        String json = "";
                        BufferedReader br = new BufferedReader(new InputStreamReader(in), 8192);
                        String line;
                        try {
                            // With an unknown length, a single progress update of -1 values is
                            // sent before reading; the cancel flag is checked on each line.
                            if (length < 1) {
                                if (!cancelled) {
                                    try {
                                        JSONObject obj = new JSONObject();
                                        obj.put("type", "download");
                                        obj.put("connection_id", connectionId);
                                        obj.put("url", url);
                                        obj.put("total_transferred", -1);
                                        obj.put("total_content_length", -1);
                                        obj.put("percentage", -1);
                                        publishProgress(obj.toString());
                                    } catch (Exception e) {
                                        e.getMessage();
                                    }
                                }
                                line = br.readLine();
                                while (line != null) {
                                    if (cancelled) {
                                        try {
                                            in.close();
                                        } catch (Exception e) {
                                            e.getMessage();
                                        }
                                        result = new Result(connectionId, url, -1, "Cancel", null);
                                        return result;
                                    }
                                    json = json + line;
                                    line = br.readLine();
                                }
                            } else {
                                long transferred = 0;
                                line = br.readLine();
                                while (line != null) {
                                    // Counts bytes per line without the line break, in the
                                    // platform's default charset. For a 1000-byte body with lines
                                    // of 399 and 599 bytes plus newlines, the percentages are 39
                                    // then 99, so the last update can stay below 100.
                                    transferred += line.getBytes().length;
                                    if (!cancelled) {
                                        try {
                                            JSONObject obj = new JSONObject();
                                            obj.put("type", "download");
                                            obj.put("connection_id", connectionId);
                                            obj.put("url", url);
                                            obj.put("total_transferred", transferred);
                                            obj.put("total_content_length", length);
                                            // Integer percentage, truncated: 399 of 1000 gives
                                            // 39.9, reported as 39.
                                            obj.put("percentage", (int) (((float) transferred / length) * 100f));
                                            publishProgress(obj.toString());
                                        } catch (Exception e) {
                                            e.getMessage();
                                        }
                                    } else {
                                        try {
                                            in.close();
                                        } catch (Exception e) {
                                            e.getMessage();
                                        }
                                        result = new Result(connectionId, url, -1, "Cancel", null);
                                        return result;
                                    }
                                    json = json + line;
                                    line = br.readLine();
                                }
                            }
                        } catch (Exception e) {
                            try {
                                in.close();
                            } catch (Exception e2) {
                                e2.getMessage();
                            }
                            return new Result(connectionId, url, 0, "Error read data from server", null);
                        }
                        // A final check catches a cancel that arrives after the last line was
                        // read, so no success is reported for it.
                        if (cancelled) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                e.getMessage();
                            }
                            result = new Result(connectionId, url, -1, "Cancel", null);
                        } else {
                            result = new Result(connectionId, url, statusCode, reasonPhrase, json);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread. A cancelled task reports onFailure even if its download finished;
         * otherwise the status code picks the callback.
         */
        protected void deliverResult(Result result) {
            int location = tasks.indexOf(this);
            if (location != -1) {
                tasks.remove(location);
            }
            if (cancelled) {
                if (callback != null) callback.onFailure(result.connectionId, result.url);
            } else {
                cancelled = true;
                if (callback != null && result != null) {
                    // 200 gives the body, -1 is a cancellation, and anything else, including local
                    // errors with status 0, goes to onError with the message.
                    if (result.statusCode == 200) {
                        callback.onSuccess(result.connectionId, result.url, result.body);
                    } else if (result.statusCode == -1) {
                        callback.onFailure(result.connectionId, result.url);
                    } else {
                        callback.onError(result.connectionId, result.url, result.statusCode, result.message);
                    }
                }
            }
        }

        /**
         * Converts the JSON string from publishProgress back into onProgress arguments; a
         * malformed string is skipped without a callback.
         */
        protected void reportProgress(String progress) {
            if (callback != null) {
                try {
                    JSONObject json = new JSONObject(progress);
                    if (json.getString("type").equals("download")) {
                        callback.onProgress(json.getString("connection_id"), json.getString("url"),
                                json.getLong("total_transferred"), json.getLong("total_content_length"),
                                json.getInt("percentage"));
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }

        @Override
        protected Object doInBackground(String... strings) {
            // Any path of download ends in a Result, which onPostExecute casts back.
            return download(strings);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((Result) o);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            reportProgress(values[0]);
        }

    }

}
