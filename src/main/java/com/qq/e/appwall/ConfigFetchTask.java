/*
 * Downloads the app wall config text off the main thread and copies selected fields into the
 * "adconfig" preferences. doInBackground fetches the whole body. onPostExecute then runs on the UI
 * thread, parses the body as JSON and writes only those AppwallConfig.PREF_KEYS that appear under
 * the "appwall" object.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

final class ConfigFetchTask extends AsyncTask<String, Void, String>
{
  final AppwallConfig config;

  ConfigFetchTask(AppwallConfig config)
  {
    this.config = config;
  }

  /**
   * Only the first URL is used. A null URL or any network or read error returns null, and the
   * connection manager is shut down on every path.
   */
  private static String fetchContent(String... urls) {
    String url = urls[0];
    if (url != null) {
      DefaultHttpClient httpClient = new DefaultHttpClient();
      HttpGet httpRequest = new HttpGet(url);
      try {
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        HttpEntity entity = httpResponse.getEntity();
        InputStream content = entity.getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(content));

        StringBuffer sb = new StringBuffer();
        String line = "";
        while ((line = reader.readLine()) != null) {
          // Lines are joined without separators, which JSON parsing tolerates because newlines are
          // only whitespace.
          sb.append(line);
        }
        return sb.toString();
      } catch (Exception e) {
        return null;
      } finally {
        httpClient.getConnectionManager().shutdown();
      }
    }
    return null;
  }
  protected final void onPostExecute(String response) {
    // A null response leaves the preferences untouched.
    if (response != null)
    {
      try {
        JSONObject json = new JSONObject(response);
        JSONObject cfgObj = json.getJSONObject("appwall");
        SharedPreferences prefs = this.config.context.getSharedPreferences("adconfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Keys absent from the response keep their stored values; for example,
        // {"appwall":{"jsver":"5"}} updates only jsver.
        for (String key : AppwallConfig.PREF_KEYS)
          if (cfgObj.has(key)) {
            String value = cfgObj.getString(key);
            editor.putString(key, value);
          }
        // A missing "appwall" object or malformed JSON throws before this line, so no partial set
        // of values is written.
        editor.commit();
      }
      catch (JSONException e) {
      }
    }
  }

  protected final String doInBackground(String... urls) {
    return fetchContent(urls);
  }
}
