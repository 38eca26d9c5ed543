/*
 * Checks how MMSRazglednica handles a picture handed in through an ACTION_SEND intent with
 * EXTRA_STREAM. The shared file's URI becomes the draft picture in MMSbody. A URI set afterwards
 * is not overwritten when the screen pauses and resumes with the same intent still attached.
 * Screens.reset runs before each test, so the static draft and temp URI start from nulls.
 */
package si.brirarel.razglednica;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedPictureTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void pictureSharedFromAnotherAppBecomesThePicture() throws Exception {
		// Screens.jpeg writes a real 640x480 JPEG under external storage, so a file sits behind
		// the shared URI.
		File photo = Screens.jpeg("DCIM/deljena.jpg");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		Robolectric.buildActivity(MMSRazglednica.class, send).setup();
		assertEquals("file://" + photo.getPath(), MMSbody.getUri().toString());
	}

	@Test
	public void aPictureChosenLaterStaysWhenTheScreenResumes() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Screens.jpeg("DCIM/deljena.jpg")));
		ActivityController<MMSRazglednica> main = Robolectric.buildActivity(MMSRazglednica.class, send).setup();
		Uri chosen = Uri.fromFile(Screens.jpeg("DCIM/druga.jpg"));
		MMSbody.setUri(chosen);
		// Resuming runs onResume again with the original ACTION_SEND intent, and the assertion
		// shows this does not put the shared picture back.
		main.pause().resume();
		assertEquals(chosen, MMSbody.getUri());
	}
}
