/*
 * Builds a multipart/form-data body in memory, with one part for each text field and then one file
 * part, and posts it with a fixed length over HttpURLConnection. send() returns the response body
 * whatever the status is, and keeps the status in mLastResponseCode. readBody is static and
 * package-visible, and ServerCall also uses it to read its answers.
 */
package si.brirarel.razglednica.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Posts text fields and one file as multipart/form-data. Connection failures are thrown to the
 * caller; an error status is not, it is kept for getLastResponseCode.
 */
public class HttpMultipartRequest {
	private static final String CRLF = "\r\n";

	private final String mUrl;
	private final Vector<KeyValuePair> mFields;
	private final String mFileField;
	private final String mFileName;
	private final String mFileType;
	private final byte[] mFileData;
	/**
	 * Each part starts with "--" and this string, and the body ends with it followed by "--". It
	 * is fixed when the object is made, so every send of one request uses the same boundary.
	 */
	private final String mBoundary = "----RazglednicaBoundary" + System.currentTimeMillis();

	/**
	 * Stays -1 until a send has read a status. A send that throws before the response leaves the
	 * earlier value.
	 */
	private int mLastResponseCode = -1;

	public HttpMultipartRequest(String url, Vector<KeyValuePair> fields, String fileField, String fileName,
			String fileType, byte[] fileData) {
		mUrl = url;
		mFields = fields;
		mFileField = fileField;
		mFileName = fileName;
		mFileType = fileType;
		mFileData = fileData;
	}

	/**
	 * Sends the request and returns the response body.
	 */
	public String send() throws IOException {
		// The whole body is built before connecting because setFixedLengthStreamingMode needs its
		// exact byte count up front.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (KeyValuePair field : mFields) {
			// A null value is sent as an empty field.
			String value = field.getValue() == null ? "" : field.getValue();
			write(body, "--" + mBoundary + CRLF
					+ "Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + CRLF + CRLF
					+ value + CRLF);
		}
		// The file part's header is written even when mFileData is null, which gives an empty file
		// part.
		write(body, "--" + mBoundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + mFileField + "\"; filename=\"" + mFileName + "\"" + CRLF
				+ "Content-Type: " + mFileType + CRLF + CRLF);
		if (mFileData != null) {
			body.write(mFileData);
		}
		// The CRLF ends the file bytes, and the boundary with a trailing "--" closes the body.
		write(body, CRLF + "--" + mBoundary + "--" + CRLF);

		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
			connection.setFixedLengthStreamingMode(body.size());
			OutputStream out = connection.getOutputStream();
			body.writeTo(out);
			out.close();

			// An IOException here or in readBody still reaches the finally block, so the
			// connection is always disconnected.
			mLastResponseCode = connection.getResponseCode();
			return readBody(connection);
		} finally {
			connection.disconnect();
		}
	}

	public int getLastResponseCode() {
		return mLastResponseCode;
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		// Sizes are counted in UTF-8 bytes, not characters, which is what the fixed length must
		// match.
		out.write(text.getBytes("UTF-8"));
	}

	/**
	 * The response body, read from the error stream when the status is an error.
	 */
	static String readBody(HttpURLConnection connection) throws IOException {
		// getInputStream throws for error statuses, so statuses of 400 and above are read from the
		// error stream. That stream may be null when there is no body, which gives "".
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// All bytes are collected before decoding. This keeps a multi-byte UTF-8 character that
		// straddles two 1024-byte reads intact.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
