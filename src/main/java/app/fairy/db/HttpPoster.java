/*
 * Sends POST requests through one OkHttp client, either as a JSON body or as a form built from the
 * parameter table. The "URL" entry picks the target: with a "json" entry it is the full address,
 * otherwise a numeric id that getUrl resolves. post reports the start, success with the response
 * text, or failure to the HttpCallback, on a pool thread when async. postForResult blocks and
 * returns the text, or null.
 */
package app.fairy.db;

import android.os.AsyncTask;

import app.chart.helpers.AppLog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpPoster {

    /**
     * One client is shared by every request sent through post and postForResult.
     */
    private final OkHttpClient client = new OkHttpClient();
    private HttpCallback listener;
    private final static MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    public HttpPoster(HttpCallback listener) {
        this.listener = listener;
    }

    // every numeric URL id is sent to the same endpoint; the system property littlefairy.server
    // names another server
    private String getUrl(int urlId) {
        return System.getProperty("littlefairy.server", "https://app.example") + "/api.php";
    }

    /**
     * Consumes its table: the "json" and "URL" entries are removed, so a second post of the same
     * table no longer sees them.
     */
    private void doPost(Hashtable params, Hashtable headers) {
        String bodyString = (String)params.get("json");
        RequestBody body = null;
        String url = null;
        // Stays 0 on the JSON path, so listeners get id 0 for every JSON post.
        int urlId = 0;
        if (bodyString != null) {
            params.remove("json");
            body = RequestBody.create(jsonMediaType, bodyString);
            url = (String)params.get("URL");
        } else {
            try {
                // Here "URL" must hold a decimal id, e.g. "23"; a missing or non-numeric value is
                // logged and leaves url and body null.
                urlId = Integer.valueOf((String) params.get("URL"));
                url = getUrl(urlId);
                FormBody.Builder formBuilder = new FormBody.Builder();
                // The "URL" entry is still in the table during this loop, so it is sent as a form
                // field beside the others; each value must be a String or the cast throws.
                Enumeration keysEnum = params.keys();
                while (keysEnum.hasMoreElements()) {
                    String key = (String) keysEnum.nextElement();
                    formBuilder.add(key, (String) params.get(key));
                }
                body = formBuilder.build();
            } catch (NumberFormatException e) {
                AppLog.errorWithThrowable("HttpRequest", "exception in doPost (0)", e);
            }
        }
        params.remove("URL");
        final Request request = new Request.Builder()
            .headers(Headers.of(headers))
            .url(url)
            .post(body)
            .build();
        // onStart comes before the call; onSuccess or onFailure follows once the call returns or
        // throws.
        listener.onStart(urlId);
        try {
            Response response = client.newCall(request).execute();
            // Only 2xx codes count as success; any other code is logged with the address and
            // reported as a failure.
            if (response.isSuccessful()) {
                AppLog.debug("HttpRequest", response.headers().toString());
                listener.onSuccess(urlId, response.body().string());
            } else {
                AppLog.warnWithThrowable("HttpRequest", "bad response code: " + response.code(),
                        new BadResponseException(url));
                listener.onFailure(urlId);
            }

        } catch (IOException e) {
            AppLog.errorWithThrowable("HttpRequest", "exception in doPost ", e);
            listener.onFailure(urlId);
        }
    }

    /**
     * Runs doPost off the calling thread, so the listener's callbacks arrive on that pool thread.
     */
    private class PostTask extends AsyncTask<Void, Void, Void> {

        private Hashtable params;
        private Hashtable headers;
        public PostTask(Hashtable params, Hashtable headers) {
            this.params = params;
            this.headers = headers;
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            doPost(params, headers);
            return null;
        }
    }

    public void post(Hashtable params, Hashtable headers, boolean async) {
        if (async) {
            PostTask task = new PostTask(params, headers);
            // The shared thread pool lets several posts run at once instead of queuing behind one
            // another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            doPost(params, headers);
        }
    }

    /**
     * Resolves the address as doPost does and removes "URL" in both branches; returns null when
     * there is no "json" entry and "URL" is missing or not a number.
     */
    private String extractUrl(Hashtable params) {
        String json = (String)params.get("json");
        String url = null;
        if (json != null) {
            url = (String)params.get("URL");
        } else {
            try {
                int urlId = Integer.valueOf((String) params.get("URL"));
                url = getUrl(urlId);
            } catch (NumberFormatException e) {
            }
        }
        params.remove("URL");
        return url;
    }

    /**
     * Runs after extractUrl, so on the form path the "URL" entry is already gone and only the
     * remaining entries are sent.
     */
    private RequestBody buildBody(Hashtable params) {
        String json = (String)params.get("json");
        RequestBody body = null;
        if (json != null) {
            params.remove("json");
            body = RequestBody.create(jsonMediaType, json);
        } else {
            FormBody.Builder formBuilder = new FormBody.Builder();
            Enumeration keysEnum = params.keys();
            while (keysEnum.hasMoreElements()) {
                String key = (String) keysEnum.nextElement();
                formBuilder.add(key, (String) params.get(key));
            }
            body = formBuilder.build();
        }
        return body;
    }

    /**
     * Blocks until the server answers; gives the body on a 2xx code and null for an unusable
     * address, any other code or an I/O error, so callers cannot tell these apart.
     */
    public String postForResult(Hashtable params, Hashtable headers) {
        String url = extractUrl(params);
        if (url == null) {
            return null;
        }
        RequestBody body = buildBody(params);
        final Request request = new Request.Builder()
                    .headers(Headers.of(headers))
                    .url(url)
                    .post(body)
                    .build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                AppLog.debug("HttpRequest", response.headers().toString());
                return response.body().string();
            } else {
                AppLog.warnWithThrowable("HttpRequest", "bad response code: " + response.code(),
                        new BadResponseException(url));
                return null;
            }
        } catch (IOException e) {
            AppLog.errorWithThrowable("HttpRequest", "exception in doPost ", e);
        }
        return null;
    }

}
