/*
 * Wraps a finished HttpURLConnection, picking the error or normal body stream and unzipping it
 * when the response is gzip-encoded. The body is read once, as bytes or as UTF-8 text. The bytes
 * are cached so later calls return them again, and a successful read closes the stream and
 * disconnects.
 */
package com.norteren.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

public class HttpResponse {
	public static final boolean DEBUG = false;
	private int statusCode = 0;
    private byte[] responseAsBytes = null;
    private HttpURLConnection con;
    private boolean streamConsumed = false;

	private InputStream is;

    public HttpResponse() {
    }

    public HttpResponse(HttpURLConnection con) throws IOException {
        this.con = con;
        this.statusCode = con.getResponseCode();
        // The error stream is taken when the server sent an error body; otherwise the normal
        // response stream is used.
        if ((this.is = con.getErrorStream()) == null) {
            this.is = con.getInputStream();
        }
        // Only the exact lowercase value gzip triggers unzipping.
        if (null != this.is && "gzip".equals(con.getContentEncoding())) {
            // the response is gzipped
            this.is = new GZIPInputStream(this.is);
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseHeader(String name) {
        return (null != con) ? con.getHeaderField(name) : null;
    }

    public InputStream asStream() {
        if (streamConsumed) {
            throw new IllegalStateException("Stream has already been consumed.");
        }
        return is;
    }

    public byte[] asBytes() throws Exception {
        byte[] body = responseAsBytes;
        // Once cached, the bytes are returned directly, so asBytes and asString can be called
        // again after one successful read. With the no-argument constructor the stream is null, so
        // null is returned.
        if (body == null) {
            try {
                InputStream stream = asStream();
                if (null == stream) {
                    return null;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ch;
                while ((ch = is.read()) != -1) {
                    baos.write(ch);
                }
                responseAsBytes = baos.toByteArray();
                stream.close();
                con.disconnect();
                streamConsumed = true;
            } catch (NullPointerException npe) {
                throw new NullPointerException(npe.getMessage());
            } catch (IOException ioe) {
                throw new IOException(ioe.getMessage());
            } finally {
                // A failed read leaves streamConsumed false, so this closes the stream and drops
                // the connection.
                if (!streamConsumed && null != is) {
                    is.close();
                    con.disconnect();
                }
            }
        }
        return responseAsBytes;
    }
    
    public String asString() throws Exception {
        String response = null;
        responseAsBytes = asBytes();
        if (responseAsBytes == null) {
        	response = null;
        } else {
	        try {
	            // Every Java platform must support UTF-8, so this catch is not expected to run.
	            response = new String(responseAsBytes, "UTF-8");
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
        }
        return response;
    }
}
