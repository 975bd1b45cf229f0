package com.lanrivia.common.activation2;

import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.common.core.IWebProgressMonitor;
import com.lanrivia.common.core.IWebTransaction;
import com.lanrivia.eclipse.debug.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * HTTP request that reports its progress and failures through the monitor and errorMessage instead
 * of throwing. A null response from process means failure.
 */
public class WebTransaction extends ActivationRequest implements IWebTransaction {
	private String url;
	private String response;
	private String errorMessage;
	private String errorResponse;
	
	public WebTransaction(String webUrl) {
		setUrl(webUrl);
	}

	protected void setUrl(String webUrl) {
		if ((webUrl == null) || (webUrl.length() == 0))
			throw new IllegalArgumentException(Base32Util.decodeKeepingOthers("ZV2T8RJNUMPJFGBBWBR9G733J4D200WY"));
		this.url = webUrl;
	}

	public void collectExtraInfo() {
		collectSiteInfo(true);
	}

	protected void putField(String name, String value) {
		addFormField(name, value);
	}

	/**
	 * putField routes here, and this base version always throws, so a subclass must override
	 * addFormField before fields can be sent.
	 */
	protected void addFormField(String name, String value) {
		throw new IllegalAccessError();
	}

	public String getWebServerAddress() {
		int dotIndex = this.url.indexOf('.');
		int slashIndex = this.url.indexOf('/', dotIndex);
		return this.url.substring(0, slashIndex);
	}

	public String getMessage() {
		return null;
	}

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorResponse() {
		return errorResponse;
	}

	public boolean isInstantActivation() {
		return false;
	}

	void setErrorMessage(String message) {
		this.errorMessage = message;
	}

	private HttpURLConnection openConnection(IWebProgressMonitor pm) {
		try {
			return (HttpURLConnection) new URL(url).openConnection();
		} catch (IOException e) {
			Logger.log(e);
			setErrorMessage(IO_ERROR_MESSAGE);
			return null;
		} finally {
			// Progress advances by one unit whether or not the connection could be opened.
			pm.worked(1);
		}
	}

	protected boolean prepareConnection(HttpURLConnection urlConnection, IWebProgressMonitor pm) {
		pm.worked(1);
		return true;
	}

	private String readResponse(HttpURLConnection connection, IWebProgressMonitor pm) 
	{
		try {
			InputStream input = openStream(connection, pm);
			String response = null;
			if (input != null)
				response = readStream(input, pm);
			if (response != null)
				return response;
			// When there is no normal body, the server's error stream is read instead. A not-found
			// page becomes an error message; any other error body is kept as errorResponse.
			String errors = readStream(connection.getErrorStream(), pm);
			if (errors != null) {
				Logger.log(errors);
				if (errors.indexOf("<title>The page cannot be found</title>") != -1)
					setErrorMessage(NOT_FOUND_MESSAGE + url);
				else
					errorResponse = errors;
			}
			if (getErrorMessage() != null)
				Logger.log(getErrorMessage());
			return null;
		} finally {
			// The monitor is always told the task is done, even on an early return.
			pm.done();
		}
	}

	// Opens the input stream on a separate thread so that the wait can be cancelled or time out.
	private InputStream openStream(final HttpURLConnection connection, IWebProgressMonitor pm) 
	{
		// One-element arrays act as holders that the worker thread can write to. streams doubles
		// as the lock and wait/notify monitor.
		final InputStream streams[] = new InputStream[1];
		final String[] errorMessages = new String[1];
		
		Thread t = new Thread("Get InputStream") {
			public void run() {
				try {
					InputStream input = connection.getInputStream();
					synchronized(streams) {
						streams[0] = input;
						streams.notifyAll();
					}
				} catch (UnknownHostException e) {
					errorMessages[0] = HOST_NOT_FOUND_MESSAGE + e.getMessage();
				} catch (ConnectException e) {
					errorMessages[0] = CONNECTION_REFUSED_MESSAGE + e.getMessage();
				} catch (IOException e) {
					String message = e.getMessage();
					if (message != null && message.indexOf("HTTP response code: 500") != -1)
						errorMessages[0] = SERVER_ERROR_MESSAGE + message;
					else 
						errorMessages[0] = IO_FAILURE_MESSAGE + message;
				}
			}
		};

		t.setPriority(Thread.currentThread().getPriority());
		// Daemon thread, so a connection that never answers cannot keep the JVM alive after this
		// method gives up.
		t.setDaemon(true);
		t.start();

		// Each pass waits up to 1 second, so 300 counts gives roughly a 5-minute timeout.
		// Cancellation is checked about once a second.
		int count = 5 * 60;
		while (true) {
			if (pm.isCanceled()) {
				setErrorMessage(CANCELLED_MESSAGE + " while waiting for server to respond (1)");
				return null;
			}
			synchronized(streams) {
				try {
					if (streams[0] != null)
						return streams[0];
					// An interrupt is ignored and the loop simply keeps polling.
					streams.wait(1000);
					if (streams[0] != null)
						return streams[0];
				} catch (InterruptedException e) {
				}
			}
			if (errorMessages[0] != null) {
				setErrorMessage(errorMessages[0]);
				return null;
			}
			if (count == 0) {
				setErrorMessage(TIMEOUT_MESSAGE + " while waiting for server to respond (1)");
				return null;
			}
			--count;
			pm.worked(1);
		}
	}

	private String readStream(InputStream stream, IWebProgressMonitor pm) 
	{
		if (stream == null)
			return null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuffer buffer = new StringBuffer(100);
		try {
			// Polls ready() once a second for up to about 300 seconds, then reads until end of
			// stream. The stream is closed in every case.
			int count = 5 * 60;
			while(true) {
				if (pm.isCanceled()) {
					setErrorMessage(CANCELLED_MESSAGE + " while waiting for server to respond (2)");
					return null;
				}
				if (reader.ready()) 
					break;
				if (count == 0) {
					setErrorMessage(TIMEOUT_MESSAGE + " while waiting for server to respond (2)");
					return null;
				}
				--count;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				pm.worked(1);
			}
			int ch;
			while ((ch = reader.read()) != -1) {
				buffer.append((char)ch);
			}
			return buffer.toString();
		} catch (IOException ex) {
			Logger.log(ex);
			setErrorMessage(READ_ERROR_MESSAGE);
			return null;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				Logger.log(e);
			}
		}
	}

	public boolean process(IWebProgressMonitor pm) {
		HttpURLConnection connection = openConnection(pm);
		if (connection == null)
			return false;
		try {
			response = null;
			if (!prepareConnection(connection, pm))
				return false;
			response = readResponse(connection, pm);
		} finally {
			// The connection is released whether reading succeeded, failed or threw.
			connection.disconnect();
		}
		if (response == null)
			return false;
		return true;
	}

	private static final String IO_ERROR_MESSAGE = Base32Util.decodeKeepingOthers("XUPSVRWPMMHJDDWEPC77J8H644B2XXWY6W3U1SQQKN1KNHSFPD");
	protected static final String HOST_NOT_FOUND_MESSAGE = Base32Util.decodeKeepingOthers("CU2TXRYPXM3JSGBBFCMAP8N6U2ZZ");
	protected static final String CONNECTION_REFUSED_MESSAGE = Base32Util.decodeKeepingOthers("UU3T0RYPMMGJYGBBCCWA6866F4H2408Y5WHSPP");
	static final String SERVER_ERROR_MESSAGE = Base32Util.decodeKeepingOthers("0U2T6RPP0MUJCFNE99RA88K6N422D0VVWW7U5S0Q1N9HEE");
	static final String IO_FAILURE_MESSAGE = Base32Util.decodeKeepingOthers("XUPSVRWPMMHJDDWEPC77J8H644B2XXBYWW8U3S0QXN0KHHCCUDTBP97714B3RZWW");
	private static final String NOT_FOUND_MESSAGE = Base32Util.decodeKeepingOthers("XUPSVRWPMMHJDDWEPC7798A6D412XX9YSVWUSSDNJJ");
	private static final String CANCELLED_MESSAGE = Base32Util.decodeKeepingOthers("6U4TRR2PGK0JMGRENC776825D402005YWWTUPPMP8NGG0HWFDDRB");
	private static final String TIMEOUT_MESSAGE = Base32Util.decodeKeepingOthers("BU6TMQYP1MEHEGWEGCMAH833K46280YYVWRR2S6Q3N");
	private static final String READ_ERROR_MESSAGE = Base32Util.decodeKeepingOthers("WUCTPRPPYM0JMGRENC77N8660312407YYWRR5SQQ2NXKUHRFUDBB");
}
