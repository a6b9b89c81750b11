/*
 * Answers an HTTP request with a small UTF-8 HTML welcome page whose link points to /dir on the
 * host the client asked for.
 */
package com.torreria;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class WelcomeRequestHandler implements HttpRequestHandler {

	private final String logTag = WelcomeRequestHandler.class.getSimpleName();

	private Context context = null;
	/**
	 * Holds the last Host header seen. The field persists across calls on this instance, so a
	 * request without a Host header reuses the previous value.
	 */
	private String host = "localhost";

	public WelcomeRequestHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext httpContext) throws HttpException, IOException {

		Header header = request.getFirstHeader("Host");
		if (header != null) {
			host = header.getValue();
		}
		LogUtil.log(logTag, "Host : " + host);

		// The page is produced when the entity is written out, and host is read at that moment,
		// not here.
		EntityTemplate body = new EntityTemplate(new ContentProducer() {

			@Override
			public void writeTo(final OutputStream outstream) throws IOException {
				OutputStreamWriter writer = new OutputStreamWriter(outstream,"UTF-8");
				// the Host header comes from the client, so it is escaped before going into the page
				String response = "<html><head></head><body><center><h1>Welcome to Personal WebServer<h1></center><p>to browse file click <a href=\"http://"
						+ TextUtils.htmlEncode(host) + "/dir\">here</a></p></body></html>";
				writer.write(response);
				// flush pushes the encoder's buffered bytes to outstream. The writer is not
				// closed, so the stream is left to its owner.
				writer.flush();
			}
		});
		
		response.setHeader("Content-Type", "text/html");
		response.setEntity(body);
	}

}
