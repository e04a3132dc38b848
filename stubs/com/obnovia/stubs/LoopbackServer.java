// Part of the loopback stand-ins for outside servers (CatalogServer, DownloadServer): an HTTP server on
// 127.0.0.1 that hands each request to answer().
package com.obnovia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class LoopbackServer implements HttpHandler
{
	private HttpServer mServer;

	/**
	 * Starts on 127.0.0.1:port (0 picks a free port) and returns the port.
	 */
	public int start(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this);
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop()
	{
		if (mServer != null)
		{
			mServer.stop(0);
			mServer = null;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			answer(ex);
		}
		finally
		{
			ex.close();
		}
	}

	protected abstract void answer(HttpExchange ex) throws IOException;
}
