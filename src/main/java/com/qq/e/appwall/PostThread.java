/*
 * Posts a form-encoded body to a url on its own thread. It creates one Apache HttpClient per
 * request and shuts it down afterwards. The response and any errors are ignored.
 */
package com.qq.e.appwall;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Post请求类
 * 
 */
public final class PostThread extends Thread {

    private String url;
    private String body;

    /**
     * 构造函数
     * 
     * @param url
     *            请求URL
     * @param body
     *            提交正文
     */
    public PostThread(final String url, final String body) {
        super();
        this.url = url;
        this.body = body;
    }

    /**
     * 提交请求
     */
    @Override
    public void run() {
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        if (body != null) {
            // Splits body at & and each part at its first =. For example, "a=1&b&c=x=y" gives the
            // pairs (a,1) and (c,x=y), while "b" is dropped. Values are taken as written and
            // encoded again by UrlEncodedFormEntity.
            String[] params = body.split("&");
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            for (String param : params) {
                int index = param.indexOf("=");
                if (index < 0) {
                    continue;
                }
                String value = param.substring(index + 1);
                String key = param.substring(0, index);
                if (key == null || value == null) {
                    continue;
                }
                nvps.add(new BasicNameValuePair(key, value));

            }
            try {
                // If the entity cannot be built, the request goes out with no body.
                post.setEntity(new UrlEncodedFormEntity(nvps));
            } catch (UnsupportedEncodingException ignore) {
            }
        }

        try {
            client.execute(post);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {

        } finally {
            // Each thread owns its client, so shutting down its connection manager here frees the
            // connections once execute returns or fails.
            client.getConnectionManager().shutdown();
        }

        super.run();
    }
}
