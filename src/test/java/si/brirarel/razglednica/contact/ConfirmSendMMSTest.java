/*
 * Runs the whole send path from ConfirmSendMMS against the PostcardServer started by
 * Screens.Operator. A test signs in through SsoLogin, builds a draft in MMSbody and the DB, and
 * sets the network state on the shadow ConnectivityManager. It then presses send and waits for the
 * toast that ends the attempt. The server keeps each accepted card as a folder holding the picture
 * and a fields file, which the tests read back. Other tests cover the billing texts, a picture too
 * large to shrink, sending over wifi, no connection, a missing or unknown sign-in and the tablet
 * button row.
 */
package si.brirarel.razglednica.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import si.brirarel.razglednica.MMSRazglednica;
import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.RazglednicaDBAdapter;
import si.brirarel.razglednica.Screens;
import si.brirarel.razglednica.data.Receiver;
import si.brirarel.razglednica.server.SenderThread;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfirmSendMMSTest {
	/**
	 * A new server with an empty cards folder is started for each test and stopped after it.
	 */
	@Rule
	public Screens.Operator operator = new Screens.Operator();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Screens.reset();
		// Clearing earlier toasts makes the shownToastCount checks start from zero.
		ShadowToast.reset();
	}

	/**
	 * A picture, a message and two addressees saved in the DB, stored by the main screen as it
	 * closes.
	 */
	private long[] draft() throws Exception {
		// The values below are set while the main screen is alive, and destroy() at the end is the
		// step that stores them, so this order has to be kept.
		ActivityController<MMSRazglednica> main = Robolectric.buildActivity(MMSRazglednica.class).setup();
		MMSbody.setUri(Uri.fromFile(Screens.jpeg("slika.jpg")));
		MMSbody.setBody("Lep pozdrav z morja");
		RazglednicaDBAdapter db = new RazglednicaDBAdapter(app).open();
		// createNaslovnik returns each new row id, and these become the receivers' ids so the
		// frequency check after sending reads the rows the send touched.
		long[] ids = { db.createNaslovnik("Ana Novak", "Ulica 1", "1000 Ljubljana", "Slovenija"),
				db.createNaslovnik("Bor Kos", "Cesta 2", "2000 Maribor", "Slovenija") };
		db.close();
		String[][] fields = { { "Ana Novak", "Ulica 1", "1000 Ljubljana" }, { "Bor Kos", "Cesta 2", "2000 Maribor" } };
		for (int i = 0; i < 2; i++) {
			Receiver r = new Receiver();
			r.setId((int) ids[i]);
			r.setFirst_name(fields[i][0]);
			r.setStreet(fields[i][1]);
			r.setCity(fields[i][2]);
			r.setCountry("Slovenija");
			MMSbody.addReceiver(r);
		}
		main.destroy();
		return ids;
	}

	/**
	 * Mobile data is reported in the given state and wifi as disconnected, so only the mobile
	 * network can carry the send.
	 */
	private void mobileData(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are detailed state (null), type, subtype 0, available true and the
		// connection state.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, state));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// in Slovenia SenderThread keeps the picture within 302080 bytes
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("si");
	}

	private ConfirmSendMMS send() {
		ConfirmSendMMS confirm = Robolectric.buildActivity(ConfirmSendMMS.class).setup().get();
		Screens.click(confirm, R.string.confirm_send);
		// The send runs off the main thread; idleUntil keeps running the main looper until the
		// result toast appears, failing after 20 seconds.
		Screens.idleUntil(() -> ShadowToast.shownToastCount() > 0);
		return confirm;
	}

	@Test
	public void aSignedInCardReachesTheServerAsAJpegWithinTheLimit() throws Exception {
		// Signing in stores the user and the billing texts shown on the confirm screen; signIn
		// waits until the login screen is finishing.
		Screens.signIn("041234567", "geslo123");
		long[] ids = draft();
		mobileData(NetworkInfo.State.CONNECTED);

		ConfirmSendMMS confirm = Robolectric.buildActivity(ConfirmSendMMS.class).setup().get();
		// the billing texts stored at sign-in: all but the last above, the last as the footer
		LinearLayout texts = confirm.findViewById(R.id.billing_text_container);
		assertEquals(2, texts.getChildCount());
		assertEquals("Cena razglednice: 0,99 EUR", ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals("Znesek bo zaračunan na vaš mesečni račun.", ((TextView) confirm.findViewById(R.id.priceMMSfoot)).getText().toString());
		// The count label ends with the number of receivers in the draft, two here.
		assertEquals(confirm.getString(R.string.confirm_pcards_amount) + " 2", ((TextView) confirm.findViewById(R.id.confirmPCardsAmount)).getText().toString());

		Screens.click(confirm, R.string.confirm_send);
		Screens.idleUntil(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(confirm.getString(R.string.mms_success), ShadowToast.getTextOfLatestToast());
		assertTrue(confirm.isFinishing());

		// getCards lists one folder for each card the server accepted.
		assertEquals(1, operator.server.getCards().size());
		File card = operator.server.getCards().get(0);
		byte[] jpeg = java.nio.file.Files.readAllBytes(new File(card, "postcard.jpg").toPath());
		// The stored picture must fit the Slovenian limit that mobileData sets up through the
		// network country.
		assertTrue(jpeg.length <= 302080);
		// A JPEG starts with the marker bytes 0xFF 0xD8; the second byte is masked to read it as
		// unsigned.
		assertEquals(0xD8, jpeg[1] & 0xff);
		Properties fields = new Properties();
		fields.load(new InputStreamReader(new FileInputStream(new File(card, "fields.properties")), "UTF-8"));
		// The signed-in number with its leading 0 replaced by 386: 041234567 becomes 38641234567.
		assertEquals("38641234567", fields.getProperty("MSISDN"));
		assertEquals("Lep pozdrav z morja", fields.getProperty("body"));
		// Receivers are joined with "::", each as five fields split by "|": name, a field that is
		// null for these receivers, street, city and country.
		assertEquals("Ana Novak|null|Ulica 1|1000 Ljubljana|Slovenija::Bor Kos|null|Cesta 2|2000 Maribor|Slovenija", fields.getProperty("receivers"));

		// each addressee was used once more
		RazglednicaDBAdapter db = new RazglednicaDBAdapter(app).open();
		for (long id : ids) {
			Cursor c = db.fetchNaslovnik(id);
			assertEquals(1, c.getInt(c.getColumnIndex(RazglednicaDBAdapter.KEY_FREQUENCY)));
			c.close();
		}
		db.close();
	}

	@Test
	public void aPictureThatCannotBeMadeSmallEnoughIsRefused() throws Exception {
		Uri photo = Uri.fromFile(Screens.jpeg("slika.jpg"));
		SenderThread sender = new SenderThread(Robolectric.buildActivity(ConfirmSendMMS.class).setup().get());
		// A 100-byte limit cannot hold even a one-colour 640x480 JPEG, so createImagePart must
		// throw IOException rather than return a part over the limit.
		assertThrows(IOException.class, () -> sender.createImagePart(photo, 100));
	}

	@Test
	public void aDeviceWithoutAMobileRadioSendsOverWifi() throws Exception {
		Screens.signIn("041234567", "geslo123");
		draft();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null mobile NetworkInfo is what a device without a mobile radio reports; with wifi
		// connected the send must still succeed.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ConfirmSendMMS confirm = send();
		assertEquals(confirm.getString(R.string.mms_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, operator.server.getCards().size());
	}

	@Test
	public void withoutStoredBillingTextsTheDefaultsShow() {
		ConfirmSendMMS confirm = Robolectric.buildActivity(ConfirmSendMMS.class).setup().get();
		LinearLayout texts = confirm.findViewById(R.id.billing_text_container);
		// No sign-in stored billing texts in this test, so the container holds only the default
		// price_body text and the footer shows price_foot.
		assertEquals(1, texts.getChildCount());
		assertEquals(confirm.getString(R.string.price_body), ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals(confirm.getString(R.string.price_foot), ((TextView) confirm.findViewById(R.id.priceMMSfoot)).getText().toString());
	}

	@Test
	public void withoutAConnectionNothingIsPosted() throws Exception {
		Screens.signIn("041234567", "geslo123");
		draft();
		mobileData(NetworkInfo.State.DISCONNECTED);
		ConfirmSendMMS confirm = send();
		// give the sender time to go on, as it did before it stopped there
		Thread.sleep(1000);
		// With a condition that is already true, idleUntil runs the main looper exactly once,
		// which shows anything the sender posted during the sleep before the toasts are counted.
		Screens.idleUntil(() -> true);
		// A single toast means the sender stopped after reporting no connection and posted no
		// further result.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(confirm.getString(R.string.mms_fail_no_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(operator.server.getCards().isEmpty());
	}

	@Test
	public void notSignedInOrRefusedByTheServerTheCardFails() throws Exception {
		draft();
		mobileData(NetworkInfo.State.CONNECTED);
		ConfirmSendMMS confirm = send();
		// Without any sign-in the send fails with the need-login message.
		assertEquals(confirm.getString(R.string.mms_fail_need_login), ShadowToast.getTextOfLatestToast());

		// a number the server has not signed in
		app.getSharedPreferences("mmsr_share", 0).edit().putString("globalUsername", "031765432").commit();
		// send() waits for shownToastCount above zero, so the earlier toast must be cleared or it
		// would return at once.
		ShadowToast.reset();
		confirm = send();
		assertEquals(confirm.getString(R.string.mms_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(operator.server.getCards().isEmpty());
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp")
	public void onATabletTheSendButtonComesFirstBesideTheMenu() {
		ConfirmSendMMS confirm = Robolectric.buildActivity(ConfirmSendMMS.class).setup().get();
		LinearLayout row = confirm.findViewById(R.id.submitConfirmMMS);
		assertEquals(Screens.button(confirm, R.string.confirm_send), row.getChildAt(0));
		// The send button gets a fixed width of one fifth of the screen width in pixels, rounded
		// down; a 1024-pixel-wide screen gives 204.
		assertEquals(confirm.getResources().getDisplayMetrics().widthPixels / 5, row.getChildAt(0).getLayoutParams().width);
		// The main screen's send button sits inside mainButtonsWrapper on this screen as well.
		assertEquals(confirm.findViewById(R.id.mainButtonsWrapper), Screens.button(confirm, R.string.main_send).getParent());
	}
}
