/*
 * Sends one request under MmsConfig.SERVER_URL for the chosen type: login and check are form
 * POSTs, while billing texts and prices are plain GETs. It then turns the status and body into a
 * Message for the handler. call() does the work on a new thread. One message is sent both on
 * success and on an IOException, which becomes ERROR_SERVER_CONNECTION. getImageFromURL instead
 * blocks its caller, and messages the handler only when it fails.
 */
package si.brirarel.razglednica.server;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.data.BillingPrices;
import si.brirarel.razglednica.data.BillingText;
import si.brirarel.razglednica.mmsService.ui.UriImage;
import si.brirarel.razglednica.ui.SsoLogin;

/**
 * One call to the operator's sign-in or billing server. call() works on its own thread and reports
 * to the handler with a Message whose arg1 is one of SsoLogin's result codes.
 */
public class ServerCall {
	/**
	 * The type picks the path in request and the parsing in decode. Any other value gives
	 * ERROR_STANDARD without a request.
	 */
	public static final int TYPE_LOGIN = 1;
	public static final int TYPE_CHECK = 2;
	public static final int TYPE_BILLING_TEXTS = 3;
	public static final int TYPE_BILLING_PRICE = 4;

	private final int mType;
	private final Handler mHandler;
	private final String mUser;
	private final String mPass;

	public ServerCall(int type, Handler handler, String user, String pass) {
		mType = type;
		mHandler = handler;
		mUser = user;
		mPass = pass;
	}

	public void call() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Message.obtain takes a message from the shared pool. The handler's side receives
				// it.
				Message msg = Message.obtain();
				try {
					request(msg);
				} catch (IOException e) {
					msg.arg1 = SsoLogin.ERROR_SERVER_CONNECTION;
				}
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	private void request(Message msg) throws IOException {
		HttpURLConnection connection;
		switch (mType) {
		case TYPE_LOGIN:
			// encode turns null into "" and form-escapes the value, so a space becomes "+" and a
			// "+" becomes "%2B".
			connection = post("/sso/login", "MSISDN=" + encode(mUser) + "&password=" + encode(mPass));
			break;
		case TYPE_CHECK:
			connection = post("/sso/check", "MSISDN=" + encode(mUser));
			break;
		case TYPE_BILLING_TEXTS:
			connection = open("/billing/texts");
			break;
		case TYPE_BILLING_PRICE:
			connection = open("/billing/prices");
			break;
		default:
			msg.arg1 = SsoLogin.ERROR_STANDARD;
			return;
		}
		try {
			// For the GET types nothing has been sent until here, because open only creates the
			// connection. For the POSTs the form was already written in post.
			int status = connection.getResponseCode();
			String body = HttpMultipartRequest.readBody(connection);
			// Only login tells a refusal (401 or 403) apart. For the other types these statuses
			// fall into ERROR_STANDARD.
			if (mType == TYPE_LOGIN && (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)) {
				// refused: the server's own text is shown to the user
				msg.arg1 = SsoLogin.LOGIN_NOT_OK;
				msg.obj = body.trim();
			} else if (status != HttpURLConnection.HTTP_OK) {
				msg.arg1 = SsoLogin.ERROR_STANDARD;
			} else {
				// The body is trimmed, so a trailing newline does not stop "true" or "false" from
				// matching.
				decode(msg, body.trim());
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Turns a 200 answer into its result code and data; an answer that can't be read gives
	 * ERROR_DECODE (ERROR_NOT_BRIRAREL for the customer check).
	 */
	private void decode(Message msg, String body) {
		switch (mType) {
		case TYPE_LOGIN:
			msg.arg1 = SsoLogin.LOGIN_OK;
			break;
		case TYPE_CHECK:
			if (body.equalsIgnoreCase("true")) {
				msg.arg1 = SsoLogin.IS_BRIRAREL;
			} else if (body.equalsIgnoreCase("false")) {
				msg.arg1 = SsoLogin.NOT_BRIRAREL;
			} else {
				msg.arg1 = SsoLogin.ERROR_NOT_BRIRAREL;
			}
			break;
		case TYPE_BILLING_TEXTS:
			// a line each: colour, tab, html
			ArrayList<BillingText> texts = new ArrayList<BillingText>();
			// Example: "#ff0000\t<b>Cena</b>" gives the colour "#ff0000" and the text
			// "<b>Cena</b>". Blank lines are skipped. One line without a tab makes the whole
			// answer ERROR_DECODE, with no partial list.
			for (String line : body.split("\n")) {
				if (line.trim().equals("")) continue;
				int tab = line.indexOf('\t');
				if (tab < 0) {
					msg.arg1 = SsoLogin.ERROR_DECODE;
					return;
				}
				// Only the first tab splits the line, so any later tabs stay in the text.
				texts.add(new BillingText(line.substring(0, tab).trim(), line.substring(tab + 1).trim()));
			}
			msg.arg1 = SsoLogin.BILLING_TEXTS;
			msg.obj = texts;
			break;
		case TYPE_BILLING_PRICE:
			// lines wifi=<price> and roam=<price>
			BillingPrices prices = new BillingPrices();
			int found = 0;
			try {
				for (String line : body.split("\n")) {
					// The limit of 2 keeps any further "=" inside the value. Lines without "=" and
					// lines with unknown keys are ignored.
					String[] pair = line.split("=", 2);
					if (pair.length != 2) continue;
					if (pair[0].trim().equals("wifi")) {
						prices.setWifiPrice(Double.parseDouble(pair[1].trim()));
						found++;
					} else if (pair[0].trim().equals("roam")) {
						prices.setRoamPrice(Double.parseDouble(pair[1].trim()));
						found++;
					}
				}
			} catch (NumberFormatException e) {
				// A single price that does not parse throws away the whole answer.
				found = 0;
			}
			// Example: "wifi=0.5\nroam=1.2" gives found 2 and BILLING_PRICE. With the wifi line
			// alone, found is 1 and the result is ERROR_DECODE.
			if (found == 2) {
				msg.arg1 = SsoLogin.BILLING_PRICE;
				msg.obj = prices;
			} else {
				msg.arg1 = SsoLogin.ERROR_DECODE;
			}
			break;
		}
	}

	/**
	 * Downloads a picture in the caller's thread into the temporary picture file and returns its
	 * path. A malformed address (204) or no connection (202) is reported to the handler and gives
	 * null.
	 */
	public String getImageFromURL(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// An HTTP error status makes getInputStream throw, so it is reported as
				// ERROR_SERVER_CONNECTION.
				InputStream in = connection.getInputStream();
				// The picture folder on external storage is created before the stream is handed to
				// UriImage.saveImage.
				new File(MmsConfig.IMAGE_TMP_FOLDER).mkdirs();
				String path = UriImage.saveImage(in);
				in.close();
				return path;
			} finally {
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			report(SsoLogin.ERROR_IMAGE_URL_MALFORMED);
		} catch (IOException e) {
			report(SsoLogin.ERROR_SERVER_CONNECTION);
		}
		return null;
	}

	private void report(int code) {
		Message msg = Message.obtain();
		msg.arg1 = code;
		mHandler.sendMessage(msg);
	}

	private static HttpURLConnection open(String path) throws IOException {
		return (HttpURLConnection) new URL(MmsConfig.SERVER_URL + path).openConnection();
	}

	private static HttpURLConnection post(String path, String form) throws IOException {
		HttpURLConnection connection = open(path);
		// The form is written and the stream closed here, so request only has to read the
		// response.
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return connection;
	}

	/**
	 * The declared IOException covers the UnsupportedEncodingException that URLEncoder.encode can
	 * throw when given a charset name.
	 */
	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
