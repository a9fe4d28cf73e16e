package app.fairy.db;

import android.os.AsyncTask;

import app.chart.helpers.AppLog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Sends one POST per call, either on the caller's thread or on the AsyncTask pool. Results go to
 * the listener, or come back as a string from postForResult.
 */
public class HttpPoster {

    /**
     * One client instance serves every request from this poster, including async posts running at
     * the same time.
     */
    private final nb.u_2 client = new nb.u_2();
    private HttpCallback listener;
    private final static nb.t_2 jsonMediaType = nb.t_2.d("application/json; charset=utf-8");

    public HttpPoster(HttpCallback ls) {
        listener = ls;
    }

    // every numeric URL id is sent to the same endpoint
    private String getUrl(int urlId) {
        String url = "https://app.example" + "/api.php";
        return url;
    };

    /**
     * There are two modes. With a "json" entry, that text is the body and "URL" is used as the
     * address as given. Otherwise "URL" must parse as a decimal id.
     */
    private void doPost(Hashtable params, Hashtable headers) {
        String bodyString = (String)params.get("json");
        nb.y_2 body = null;
        String url = null;
        // Stays 0 for raw-JSON posts, so their callbacks always report id 0.
        int urlId = 0;
        if (bodyString != null) {
            params.remove("json");
            body = nb.y_2.c(jsonMediaType, bodyString);
            url = (String)params.get("URL");
        } else {
            try {
                urlId = Integer.valueOf((String) params.get("URL"));
                url = getUrl(urlId);
                nb.o_2.a_2 jsonBuilder = new nb.o_2.a_2();
                Enumeration keysEnum = params.keys();
                while (keysEnum.hasMoreElements()) {
                    String key = (String) keysEnum.nextElement();
                    // Every value must be a String, or this cast throws ClassCastException.
                    jsonBuilder.a(key, (String) params.get(key));
                }
                body = jsonBuilder.b();
            } catch (NumberFormatException e) {
                AppLog.errorWithThrowable("HttpRequest", "exception in doPost (0)", e);
            }
        }
        // Removes the key from the caller's table, as the "json" branch also does, so the same
        // table cannot be posted again unchanged.
        params.remove("URL");
        final nb.x_2 request = new nb.x_2.a_2()
            .c(nb.q_2.g(headers))
            .g(url)
            .e(body)
            .a();
        // In async mode every listener call runs on a pool thread, not the UI thread.
        listener.onStart(urlId);
        try {
            nb.z_2 response = client.x(request).a();
            if (response.x0()) {
                AppLog.debug("HttpRequest", response.G().toString());
                listener.onSuccess(urlId, response.a().E());
            } else {
                // Created only to carry the URL into the log; it is never thrown.
                AppLog.warnWithThrowable("HttpRequest", "bad response code: " + response.h(),
                        new BadResponseException(url));
                listener.onFailure(urlId);
            }

        } catch (IOException e) {
            AppLog.errorWithThrowable("HttpRequest", "exception in doPost ", e);
            listener.onFailure(urlId);
        }
    }

    private class PostTask extends AsyncTask<Void, Void, Void> {

        private Hashtable params;
        private Hashtable headers;
        public PostTask(Hashtable p, Hashtable h) {
            this.params = p;
            this.headers = h;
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
            // The pool executor lets several posts run at once, so callbacks may arrive in any
            // order.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            doPost(params, headers);
        }
    }

    /**
     * A non-numeric id gives null instead of throwing, and "URL" is removed either way.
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

    private nb.y_2 buildBody(Hashtable params) {
        String json = (String)params.get("json");
        nb.y_2 body = null;
        if (json != null) {
            params.remove("json");
            body = nb.y_2.c(jsonMediaType, json);
        } else {
            nb.o_2.a_2 jsonBuilder = new nb.o_2.a_2();
            Enumeration keysEnum = params.keys();
            while (keysEnum.hasMoreElements()) {
                String key = (String) keysEnum.nextElement();
                jsonBuilder.a(key, (String) params.get(key));
            }
            body = jsonBuilder.b();
        }
        return body;
    }

    /**
     * Blocking variant. A bad id, a non-success status and an I/O error all return null alike.
     */
    public String postForResult(Hashtable params, Hashtable headers) {
        // Must run before buildBody so that "URL" is already gone when the remaining entries
        // become the body.
        String url = extractUrl(params);
        if (url == null) {
            return null;
        }
        nb.y_2 body = buildBody(params);
        final nb.x_2 request = new nb.x_2.a_2()
                    .c(nb.q_2.g(headers))
                    .g(url)
                    .e(body)
                    .a();
        try {
            nb.z_2 response = client.x(request).a();
            if (response.x0()) {
                AppLog.debug("HttpRequest", response.G().toString());
                return response.a().E();
            } else {
                AppLog.warnWithThrowable("HttpRequest", "bad response code: " + response.h(),
                        new BadResponseException(url));
                return null;
            }
        } catch (IOException e) {
            AppLog.errorWithThrowable("HttpRequest", "exception in doPost ", e);
        }
        return null;
    }

}
