/*
 * Checks that the draft's text, picture uri and single addressee come back after the main screen
 * is destroyed, a new MMSbody is made and the main screen is created again.
 */
package si.brirarel.razglednica;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import si.brirarel.razglednica.data.Receiver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftRecreateTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void draftOutlivesTheMainScreenAndTheMemory() throws Exception {
		ActivityController<MMSRazglednica> main = Robolectric.buildActivity(MMSRazglednica.class).setup();
		Uri picture = Uri.fromFile(Screens.jpeg("DCIM/morje.jpg"));
		MMSbody.setUri(picture);
		Screens.addressee();
		MMSbody.setBody("Pozdrav");

		main.pause().stop().destroy();
		new MMSbody(null, null, null, null, null);
		// Only creating the new main screen happens between the reset and the checks.
		Robolectric.buildActivity(MMSRazglednica.class).setup();

		assertEquals("Pozdrav", MMSbody.getBody());
		assertEquals(picture, MMSbody.getUri());
		assertEquals(1, MMSbody.getReceivers().size());
		Receiver ana = (Receiver) MMSbody.getReceivers().get(0);
		// The addressee's full name is kept in first_name, and the postal line in city.
		assertEquals("Ana Novak", ana.getFirst_name());
		assertEquals("1000 Ljubljana", ana.getCity());
	}
}
