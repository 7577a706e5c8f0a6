/*
 * Sends a form-encoded POST and returns the whole reply as a UTF-8 string. Every failure,
 * including a non-200 status, reaches the caller as HttpException.
 */
package com.talvirio.guard.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 表单方式提交到服务器。服务器地址取自设置 guard.server，默认为代码给出的地址。
 */
public class HttpClient {
	public static final String DEFAULT_SERVER = "http://203.0.113.10";

	public static String server() {
		// A guard.server system property, when set, replaces the default base address.
		return System.getProperty("guard.server", DEFAULT_SERVER);
	}

	public String post(String url, List<BasicNameValuePair> params) throws HttpException {
		StringBuilder body = new StringBuilder();
		try {
			for (BasicNameValuePair p : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Names and values are URL-encoded and joined with &; for example, (a, x y) and
				// (b, null) give a=x+y&b=.
				body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Only 200 counts as success; any other code, even another 2xx, throws with the status
			// in the message.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new HttpException("HTTP " + conn.getResponseCode(), null);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				reply.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();
			return reply.toString("UTF-8");
		} catch (HttpException e) {
			throw e;
		} catch (Exception e) {
			throw new HttpException(url, e);
		}
	}
}
