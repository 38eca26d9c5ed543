/*
 * Checks how AddPicture handles a gallery result whose data URI is a web address. In the first
 * test, a local JDK HttpServer serves a sample JPEG, and the test waits until MMSbody holds a
 * bitmap and the same bytes sit at MmsConfig.IMAGE_TEMPORARY_PATH. The second test walks through
 * three failures, each expected to end in a particular toast: an unknown scheme, a port with
 * nothing listening, and a server that stops mid-body.
 */
package si.brirarel.razglednica.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.Screens;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureDownloadTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	/**
	 * The gallery answers with a picture that lives on the web.
	 */
	private AddPicture pick(String url) {
		// Taps the choose button, checks that it asked for ACTION_PICK, and feeds back RESULT_OK
		// with the URL as data; the download follows from that result.
		AddPicture picture = Robolectric.buildActivity(AddPicture.class).setup().get();
		Screens.click(picture, R.string.button_image_choose);
		Intent pick = shadowOf(picture).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(picture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(url)));
		return picture;
	}

	@Test
	public void anHttpPictureIsDownloadedAndBecomesTheCardsPicture() throws Exception {
		byte[] jpeg = Files.readAllBytes(Screens.jpeg("splet.jpg").toPath());
		// Port 0 lets the system pick a free port, read back through getAddress. The handler
		// declares the exact length, so the client sees a complete body.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/slika.jpg", exchange -> {
			exchange.sendResponseHeaders(200, jpeg.length);
			exchange.getResponseBody().write(jpeg);
			exchange.close();
		});
		web.start();
		try {
			AddPicture picture = pick("http://127.0.0.1:" + web.getAddress().getPort() + "/slika.jpg");
			// The downloading toast is already showing right after the result, before the download
			// has finished.
			assertEquals(picture.getString(R.string.addimage_downloading_image), ShadowToast.getTextOfLatestToast());
			// The download completes asynchronously, so the test waits for the bitmap before
			// checking the file.
			Screens.idleUntil(() -> MMSbody.getBmp() != null);
		} finally {
			// Stopped in finally, so that a failed wait does not leave the port bound.
			web.stop(0);
		}
		// The card's URI must point at the temporary file, and that file must hold the served
		// bytes unchanged.
		assertEquals(MmsConfig.IMAGE_TEMPORARY_PATH, MMSbody.getUri().toString());
		assertArrayEquals(jpeg, Files.readAllBytes(new File(MmsConfig.IMAGE_TEMPORARY_PATH).toPath()));
	}

	@Test
	public void aBadAddressOrNoConnectionIsShown() throws Exception {
		AddPicture picture = pick("httpx://127.0.0.1/slika.jpg");
		String malformed = picture.getString(R.string.addimage_malformed_imgurl);
		Screens.idleUntil(() -> ShadowToast.showedToast(malformed));

		// Binding port 0 and closing it gives a port that most likely has no listener, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		picture = pick("http://127.0.0.1:" + port + "/slika.jpg");
		String noConnection = picture.getString(R.string.err_no_connection);
		Screens.idleUntil(() -> ShadowToast.showedToast(noConnection));
		// A refused connection also reports that no image data arrived.
		assertTrue(ShadowToast.showedToast(picture.getString(R.string.error_no_image_data)));

		// the connection drops in the middle of the picture
		ServerSocket dropping = new ServerSocket(0);
		// Reads once from the request, then answers with chunked headers and a single chunk. The
		// socket closes without the final zero-size chunk, so the body ends early.
		new Thread(() -> {
			try (Socket socket = dropping.accept()) {
				socket.getInputStream().read(new byte[1024]);
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2\r\n\u00ff\u00d8\r\n".getBytes("ISO-8859-1"));
			} catch (IOException e) {
			}
		}).start();
		// Reset so that the no-data toast from the previous case cannot satisfy the next wait.
		Screens.reset();
		ShadowToast.reset();
		picture = pick("http://127.0.0.1:" + dropping.getLocalPort() + "/slika.jpg");
		String noData = picture.getString(R.string.error_no_image_data);
		Screens.idleUntil(() -> ShadowToast.showedToast(noData));
		dropping.close();
	}
}
