/*
 * Fetches the remote SDK config on an AsyncTask. The body is downloaded off the main thread and
 * then parsed as JSON on the main thread. Values under its banner object whose keys appear in
 * AdConfig.configKeys are saved to the adconfig preferences that AdConfig reads. Only the first
 * URL passed to execute is used.
 */
package com.qq.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

final class ConfigLoader extends AsyncTask<String, Void, String> {
    final AdConfig config;

    ConfigLoader(AdConfig config) {
        this.config = config;
    }

    /**
     * Joins lines with no separator, since readLine strips line breaks. Returns null when the URL
     * is null or any step throws.
     */
    private static String requestBody(String... urls) {
        String c = null;

        if (urls[0] != null) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(urls[0]);

            try {
                HttpResponse response = httpClient.execute(httpget);
                HttpEntity httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader bufferReader =
                    new BufferedReader(new InputStreamReader(inputStream));
                String read = "";
                StringBuffer sb = new StringBuffer();
                while ((read = bufferReader.readLine()) != null) {
                    sb.append(read);
                }
                c = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Shuts the connection manager down in every case, including after an exception,
                // so the client's connections are released.
                httpClient.getConnectionManager().shutdown();
            }
        }
        return c;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result means the fetch failed, and preferences stay as they were.
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // getJSONObject throws when banner is missing, and the catch below turns that into
                // no change at all.
                JSONObject banner = jsonObject.getJSONObject("banner");
                SharedPreferences config =
                    this.config.context.getSharedPreferences("adconfig", Context.MODE_PRIVATE);
                Editor editor = config.edit();
                for (String key : AdConfig.configKeys) {
                    if (banner.has(key)) {
                        // getString turns non-string values such as numbers into text, so every
                        // stored value reads back with getString in AdConfig.
                        editor.putString(key, banner.getString(key));
                    }
                }
                // Writes synchronously; only AdConfig objects created afterwards see the new
                // values.
                editor.commit();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected String doInBackground(String... uri) {
        return requestBody(uri);
    }
}
