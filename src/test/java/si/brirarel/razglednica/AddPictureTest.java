/*
 * Tests of the picture screen, opened from the main screen's picture button. Each test clicks a
 * button and takes the intent the screen started for a result. It then feeds a result back with
 * receiveResult and checks MMSbody's uri and bitmap and which screen comes next. The tests cover a
 * gallery pick, a gallery item with no media store row, a camera photo and its cancel, and the
 * tablet layout.
 */
package si.brirarel.razglednica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;

import si.brirarel.razglednica.contact.AddContact;
import si.brirarel.razglednica.contact.AddPicture;
import si.brirarel.razglednica.contact.EditContact;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPictureTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	/** Main screen, then its "Dodaj sliko". */
	private static AddPicture open() {
		MMSRazglednica main = Robolectric.buildActivity(MMSRazglednica.class).setup().get();
		Screens.click(main, R.string.main_pic);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AddPicture.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AddPicture.class, intent).setup().get();
	}

	/** What the screen asked the host for, after a click on the view. */
	private static Intent asked(AddPicture screen, View clicked) {
		clicked.performClick();
		// The recorded request is needed because receiveResult matches the result to it by its
		// request code.
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	@Test
	public void galleryPictureIsLoadedAndLeadsToTheAddressee() throws Exception {
		AddPicture screen = open();
		// The phone layout has no big buttons, so both lookups return null.
		assertNull(screen.findViewById(R.id.choosePictureBig));
		assertNull(screen.findViewById(R.id.takePictureBig));
		File photo = Screens.jpeg("DCIM/morje.jpg");

		Intent pick = asked(screen, Screens.button(screen, R.string.button_image_choose));
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(photo.getPath(), MMSbody.getUri().getPath());
		assertEquals(AddContact.class.getName(), Screens.next(screen));
		// The bitmap does not appear at once after the result, so the test runs the loopers until
		// it is set.
		Screens.idleUntil(() -> MMSbody.getBmp() != null);

		// a camera that is cancelled later leaves the gallery picture alone
		AddPicture again = Robolectric.buildActivity(AddPicture.class).setup().get();
		Intent camera = asked(again, Screens.button(again, R.string.button_image_take));
		// A camera cancelled after a gallery pick leaves the gallery uri in place. This differs
		// from the case at the end of the camera test.
		shadowOf(again).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals(photo.getPath(), MMSbody.getUri().getPath());
	}

	@Test
	public void aGalleryPictureDeletedMeanwhileLoadsNothing() throws Exception {
		Uri gone = Uri.parse("content://media/external/images/media/7");
		// the media store has no row for it
		MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		// The fake cursor passes these three calls on to the empty MatrixCursor, and the resolver
		// returns it for the gone uri.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(gone, new BaseCursor() {
			public int getColumnIndexOrThrow(String column) { return rows.getColumnIndexOrThrow(column); }
			public boolean moveToFirst() { return rows.moveToFirst(); }
			public String getString(int column) { return rows.getString(column); }
		});
		AddPicture screen = open();
		Intent pick = asked(screen, Screens.button(screen, R.string.button_image_choose));
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gone));
		Robolectric.buildActivity(AddPicture.class).setup();
		// With no row to read, no bitmap is loaded.
		assertNull(MMSbody.getBmp());
	}

	@Test
	public void photoFromTheCameraIsTakenAndDroppedWhenCancelled() throws Exception {
		AddPicture screen = open();
		Intent camera = asked(screen, Screens.button(screen, R.string.button_image_take));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent carries EXTRA_OUTPUT. The test plays the camera by writing a 640 x 480
		// red JPEG to that path before sending RESULT_OK without data.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Screens.jpeg(new File(output.getPath()), 640, 480, Color.RED);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		// The draft's uri becomes exactly the output uri the screen asked the camera to write.
		assertEquals(output, MMSbody.getUri());
		assertNotNull(MMSbody.getBmp());
		assertEquals(AddContact.class.getName(), Screens.next(screen));

		AddPicture again = Robolectric.buildActivity(AddPicture.class).setup().get();
		camera = asked(again, Screens.button(again, R.string.button_image_take));
		shadowOf(again).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// A camera cancel that follows a camera photo clears the uri.
		assertNull(MMSbody.getUri());
	}

	@Test
	@Config(qualifiers = MainScreenTest.TABLET)
	public void tabletHasBigButtonsAndAnOkButton() throws Exception {
		AddPicture screen = open();
		assertEquals(Intent.ACTION_PICK, asked(screen, screen.findViewById(R.id.choosePictureBig)).getAction());
		Intent camera = asked(screen, screen.findViewById(R.id.takePictureBig));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The tablet's big camera button also asks for an output file.
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		View ok = Screens.button(screen, R.string.button_ok);
		assertSame(screen.findViewById(R.id.confirmButtonWraper), ok.getParent());
		// With a picture set, the tablet's OK leads to EditContact, where the phone's flow leads
		// to AddContact.
		MMSbody.setUri(Uri.fromFile(Screens.jpeg("DCIM/morje.jpg")));
		ok.performClick();
		assertEquals(EditContact.class.getName(), Screens.next(screen));
	}
}
