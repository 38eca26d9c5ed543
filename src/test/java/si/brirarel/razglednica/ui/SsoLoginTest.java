/*
 * Runs the SsoLogin screen against the server held by the Screens.Operator rule. It covers a
 * sign-in that opens MMSRazglednica and stores billing texts and prices through InternalStorage,
 * remember-me signing in again at the next start, three kinds of refusal, and the
 * forgotten-password link. Screens.startSignIn fills and submits the form; results arrive
 * asynchronously, so the tests wait with Screens.idleUntil before asserting.
 */
package si.brirarel.razglednica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.MMSRazglednica;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.Screens;
import si.brirarel.razglednica.data.BillingPrices;
import si.brirarel.razglednica.data.BillingText;
import si.brirarel.razglednica.util.InternalStorage;
import si.brirarel.razglednica.util.URLSpanNoUnderline;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SsoLoginTest {
	/**
	 * The rule's server field is what refusedSignInsShowWhy stops to get the no-connection
	 * message.
	 */
	@Rule
	public Screens.Operator operator = new Screens.Operator();

	@Before
	public void setUp() {
		Screens.reset();
		// Otherwise a dialog left from an earlier test could be the latest one that dialogMessage
		// reads.
		ShadowAlertDialog.reset();
	}

	/**
	 * Waits until the latest dialog is a plain AlertDialog rather than a ProgressDialog, which is
	 * a subclass, and returns its message text.
	 */
	private static String dialogMessage() {
		// the progress dialog comes first
		Screens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void signInOpensTheMainScreenAndStoresBillingTextsAndPrices() {
		SsoLogin login = Screens.startSignIn("041234567", "geslo123", false);
		// The test waits on all three conditions, because the screen finishing does not by itself
		// show that both stores were written.
		Screens.idleUntil(() -> login.isFinishing()
				&& InternalStorage.loadFromStore(login, InternalStorage.STORE_BILLING_PRICE) != null
				&& InternalStorage.loadFromStore(login, InternalStorage.STORE_BILLING_INFO) != null);

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MMSRazglednica.class.getName(), next.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ArrayList<BillingText> texts = (ArrayList<BillingText>) InternalStorage.loadFromStore(login, InternalStorage.STORE_BILLING_INFO);
		// The server's texts arrive as three entries; the first keeps its colour and its HTML
		// markup as raw text.
		assertEquals(3, texts.size());
		assertEquals("#333333", texts.get(0).getColor());
		assertEquals("Cena razglednice: <b>0,99 EUR</b>", texts.get(0).getText());
		BillingPrices prices = (BillingPrices) InternalStorage.loadFromStore(login, InternalStorage.STORE_BILLING_PRICE);
		assertEquals(0.99, prices.getWifiPrice(), 0);
		// Besides the stored BillingPrices, sign-in must also leave the roaming price set in
		// MmsConfig.
		assertEquals(1.49, MmsConfig.PRICE_ROAM, 0);
		// the number is kept for sending
		assertEquals("041234567", login.getSharedPreferences("mmsr_share", 0).getString("globalUsername", ""));
	}

	@Test
	public void rememberMeSignsInAtTheNextStart() {
		SsoLogin first = Screens.startSignIn("041234567", "geslo123", true);
		// The first run only needs to finish; the second activity relies on the credentials it
		// remembered.
		Screens.idleUntil(first::isFinishing);

		SsoLogin again = Robolectric.buildActivity(SsoLogin.class).setup().get();
		// On start the number is filled in, and sign-in then runs with no tap, ending in the main
		// screen.
		assertEquals("041234567", ((EditText) again.findViewById(R.id.ssologin_username)).getText().toString());
		Screens.idleUntil(again::isFinishing);
		assertEquals(MMSRazglednica.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedSignInsShowWhy() {
		// wrong password: the server's own text
		SsoLogin login = Screens.startSignIn("041234567", "napacno", true);
		assertEquals("Napačna številka ali geslo.", dialogMessage());
		// A refused sign-in leaves the stored number empty rather than absent: the default passed
		// here is null, so a missing key would fail the check.
		assertEquals("", login.getSharedPreferences("mmsr_share", 0).getString("globalUsername", null));

		// a number that is not a customer
		ShadowAlertDialog.reset();
		// This refusal is shown with the app's own string rather than a server text, and no next
		// screen is started.
		login = Screens.startSignIn("031765432", "skrivnost", false);
		assertEquals(login.getString(R.string.ssologin_not_brirarel), dialogMessage());
		assertNull(shadowOf(login).getNextStartedActivity());

		// no server
		operator.server.stop();
		// With the server stopped, sign-in fails while connecting and shows the no-connection
		// string.
		ShadowAlertDialog.reset();
		login = Screens.startSignIn("041234567", "geslo123", false);
		assertEquals(login.getString(R.string.ssologin_no_server_connection), dialogMessage());
	}

	@Test
	public void forgottenPasswordLinkOpensTheAddress() {
		SsoLogin login = Robolectric.buildActivity(SsoLogin.class).setup().get();
		TextView link = login.findViewById(R.id.ssologin_password_desc);
		// LinkMovementMethod lets taps reach the span. Exactly one URL span is expected, of the
		// no-underline kind.
		assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
		Spanned text = (Spanned) link.getText();
		URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(1, spans.length);
		assertTrue(spans[0] instanceof URLSpanNoUnderline);

		// Calling onClick directly acts as a tap; it must start an ACTION_VIEW intent for the
		// span's address.
		spans[0].onClick(link);
		Intent opened = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://postcards.example/geslo", opened.getDataString());
	}
}
