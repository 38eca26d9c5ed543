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
		File photo = Screens.jpeg("DCIM/deljena.jpg");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		Robolectric.buildActivity(MMSRazglednica.class, send).setup();
		assertEquals("file://" + photo.getPath(), MMSbody.getUri().toString());
	}
}
