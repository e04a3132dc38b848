package com.obnovia.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous HTTP requests; call off the UI thread.
 */
public class HttpReq
{
    public static class Response
    {
	public int code;
	public String response;
    }

    /**
     * Never null: on a failure the code is -1 and the body is empty. A body is read only for codes
     * below 400.
     */
    public static Response sendGet(String url)
    {
	Response res = new Response();
	res.code = -1;
	res.response = "";
	HttpURLConnection conn = null;
	try
	{
	    conn = (HttpURLConnection) new URL(url).openConnection();
	    conn.setConnectTimeout(10000);
	    conn.setReadTimeout(20000);
	    int code = conn.getResponseCode();
	    if (code < 400)
	    {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
		    out.write(buf, 0, n);
		in.close();
		res.response = new String(out.toByteArray(), "UTF-8");
	    }
	    res.code = code;
	} catch (Exception e)
	{
	    e.printStackTrace();
	} finally
	{
	    if (conn != null)
		conn.disconnect();
	}
	return res;
    }
}
