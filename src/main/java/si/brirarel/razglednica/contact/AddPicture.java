/*
 * Lets the user attach an image either by picking one from the gallery or by taking a photo with
 * the camera, and shows a thumbnail of the current choice. The chosen Uri and decoded bitmap live
 * in the shared static MMSbody state. That state is restored in onCreate with popFromStore and
 * saved again in onDestroy with pushToStore. onStart builds the buttons, and onActivityResult
 * stores whatever the picker or camera returned before going back to the main screen. Paths
 * starting with "http" are downloaded on a background thread through ServerCall. Decoded bitmaps
 * are then handed to the static mHandler, which updates the thumbnail.
 */
package si.brirarel.razglednica.contact;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.MMSRazglednica;
import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.data.ImageContainer;
import si.brirarel.razglednica.mmsService.ui.UriImage;
import si.brirarel.razglednica.server.ServerCall;
import si.brirarel.razglednica.ui.SsoLogin;
import si.brirarel.razglednica.util.InternalStorage;
import si.brirarel.razglednica.util.LayoutHelper;
import si.brirarel.razglednica.widget.LeftMenu;

public class AddPicture extends FragmentActivity
{
	/**
	 * Request codes that tell apart the two results arriving in onActivityResult; CHOOSE_PICTURE
	 * is also passed to LeftMenu.
	 */
	private static final int CHOOSE_PICTURE = 100;
	private static final int TAKE_PICTURE = 200;
	private static final String TAG = "AddPicture";
	public static int currentLayout = R.layout.addpicture;
	/**
	 * Set in onCreate and used as the Context by the static mHandler, by the background loader and
	 * by listeners that need the activity.
	 */
	private static AddPicture instance;

	private LeftMenu leftMenu;

	public static boolean picturetaken = false;
	public static boolean locationSet = false;

	private View chooseButton;

	private View takeButton;

	private String filepath;

	/**
	 * Static, so the camera target chosen in the capture listener is still available to
	 * otherImageProcessing after the camera returns, as long as the process lives.
	 */
	private static Uri outputFileUri;

	public static int pictureExceptionCode = -1;

	private ImageView img;
	/**
	 * Any bitmap held here is recycled by setupImage before a new photo is decoded.
	 */
	public static Bitmap tempBitmap;
	
	
	public static AddPicture getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restores the MMSbody state that onDestroy saved with pushToStore, so a recreated
		// activity still knows the earlier choice.
		MMSbody.popFromStore(this);
		
		super.onCreate(savedInstanceState);
		instance = this;
		
		setContentView(R.layout.fragment_addpicture);
		
		LayoutHelper.setHeader(this, R.string.image_title);

		// Only constructed here; create() is called in onStart and update() in onResume.
		leftMenu = new LeftMenu(this, CHOOSE_PICTURE);
	}

	@Override
	protected void onStart() {
		// onStart runs every time the activity becomes visible, so listeners are rebuilt and
		// earlier buttons are removed before new ones are pushed.
		leftMenu.create();

		View.OnClickListener takePictureListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//This is simple intent I used for caputuing images using the camera
				final Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");

				String newFolder = MmsConfig.IMAGE_TMP_FOLDER;
				// Makes sure the temporary folder exists so the camera app can write the photo
				// there; mkdir does nothing if the folder is already present.
				File myNewFolder = new File(newFolder);
				myNewFolder.mkdir();
				
				
				filepath = MmsConfig.IMAGE_TEMPORARY_PATH;
				File file = new File(filepath);
				// Remembered so otherImageProcessing can decode the same file once the camera
				// result arrives.
				outputFileUri = Uri.fromFile(file);
				camera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				MMSbody.setTempUri(Uri.fromFile(file));
				
				// keep the camera activity out of the history stack
				camera.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivityForResult(camera, TAKE_PICTURE);
			}


		};

		View.OnClickListener choosePictureListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{


				Intent i = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			
				
				// keep the picker activity out of the history stack
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivityForResult(i, CHOOSE_PICTURE);
			}
		};

		View.OnClickListener confirm = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LayoutHelper.goToMain(instance);
			}
		};


		// Phones use full width; tablets use a fifth of the screen width, e.g. 1280 px gives 256
		// px buttons.
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		if (getResources().getBoolean(R.bool.isTablet))
		{
			width = getResources().getDisplayMetrics().widthPixels / 5;
			ImageButton choosePicBtn = (ImageButton) findViewById(R.id.choosePictureBig);
		
			ImageButton takePicBtn = (ImageButton) findViewById(R.id.takePictureBig);
			choosePicBtn.setOnClickListener(choosePictureListener);
			takePicBtn.setOnClickListener(takePictureListener);
		}
		else
		{
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.imageButtonsWrapper);
			// Removing the buttons added on an earlier onStart keeps them from piling up in the
			// wrapper.
			mainLayout.removeView(chooseButton);
			mainLayout.removeView(takeButton);
			chooseButton = LayoutHelper.pushButton(this, mainLayout, R.string.button_image_choose, choosePictureListener, LayoutHelper.BEACON_NONE, width);
			takeButton = LayoutHelper.pushButton(this, mainLayout, R.string.button_image_take, takePictureListener, LayoutHelper.BEACON_NONE, width);
		}

		
		if (getResources().getBoolean(R.bool.isTablet)){
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.confirmButtonWraper);
			// The OK button only exists on tablets and is replaced on each onStart for the same
			// reason.
			if (okButton != null) mainLayout.removeView(okButton);
			okButton = LayoutHelper.pushButtonInvert(this, mainLayout, R.string.button_ok, confirm, LayoutHelper.BEACON_NONE, width);
		}
		super.onStart();
	}

	private View okButton;


	@Override
	public void onResume()
	{
		super.onResume();


		img = (ImageView) findViewById(R.id.thumbnail);
		TextView tv = (TextView)findViewById(R.id.image_text_chosen);
		
		// A cached bitmap is shown directly; otherwise the Uri is resolved to a path and loaded,
		// which may start a download for http paths.
		if (MMSbody.getUri() != null){
			if(tv != null){
				tv.setVisibility(View.VISIBLE);
			}

			img.setVisibility(View.VISIBLE);
			if (MMSbody.getBmp() != null){
				img.setImageBitmap(null);
				img.setImageBitmap(MMSbody.getBmp());
			}
			else{
				String path = UriImage.getRealPathFromURI(this,MMSbody.getUri());
				loadImage(path);
			}
		} else {
			if(tv != null){
				tv.setVisibility(View.GONE);
			}
			
			img.setImageBitmap(null);
			img.setVisibility(View.GONE);
		}
		leftMenu.update();

	}	
	@Override
	protected void onDestroy() {
		// Saves MMSbody for the next onCreate's popFromStore.
		MMSbody.pushToStore(this);
		super.onDestroy();
		
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		switch (reqCode)
		{
			case CHOOSE_PICTURE:
				if (resultCode == RESULT_OK)
				{
					// The content Uri is stored first so it stays set if path resolution or
					// loading throws; on success it is replaced by a Uri parsed from the real
					// path.
					MMSbody.setUri(data.getData());
				    try{
					String imagePath = UriImage.getRealPathFromURI(this,data.getData());
					loadImage(imagePath);
					MMSbody.setUri(Uri.parse(imagePath));
				    }catch(Exception e){
				    	e.printStackTrace();
				    }
					

					// Returns to the main screen whether or not the image loaded.
					LayoutHelper.goToMain(this);
				}
				break;
			case TAKE_PICTURE:
				if (resultCode == RESULT_OK)
				{
					try{
					// The path is taken from config again instead of relying on the field set when
					// the camera was launched.
					filepath = MmsConfig.IMAGE_TEMPORARY_PATH;
					final File file = new File(filepath);
					
					
					MMSbody.setUri(Uri.fromFile(file));
					// Decodes the captured file at half resolution and stores the bitmap.
					MMSbody.setBmp(setupImage(data));

					final MyMediaConnectorClient _client = new MyMediaConnectorClient(file);
				    MediaScannerConnection _scanner = new MediaScannerConnection(MMSRazglednica.getInstance(), _client);
				    // The scanner must be given to the client before connect, because
				    // onMediaScannerConnected uses it to start the scan.
				    _client.setScanner(_scanner);
				    _scanner.connect();
					}catch(NullPointerException npe){
						Log.e(TAG, "Exception setting the bmp:",npe);
					}

					

					LayoutHelper.goToMain(this);
				}
				else if (resultCode == RESULT_CANCELED){
					if (MMSbody.getUri() == null){
						MMSbody.setUri(null);
						MMSbody.setBmp(null);
						MMSbody.clearUri(this);
					}else{
						if (MMSbody.getUri().toString().endsWith(MmsConfig.getImageTemporaryPath())){
							MMSbody.setUri(null);
							MMSbody.setBmp(null);
							MMSbody.clearUri(this);
						}
					}					
				}
				
				
				break;
		}
		super.onActivityResult(reqCode, resultCode, data);
	}
	/**
	 * Asks the media scanner to index one file and disconnects once the scan finishes, so the new
	 * photo appears in the gallery.
	 */
	public class MyMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient
	{       
	        private MediaScannerConnection _scanner = null;
	        private final File _file;


	        public MyMediaConnectorClient( File file)
	        {
	            _file = file;
	        }

	        @Override
	        public void onMediaScannerConnected()
	        {
	            // A null MIME type lets the scanner infer it from the file extension.
	            _scanner.scanFile(_file.getAbsolutePath(), null);
	        }

	        @Override
	        public void onScanCompleted(String s, Uri uri)
	        {
	            _scanner.disconnect();
	        }

	        public void setScanner(MediaScannerConnection scanner){
	            this._scanner = scanner;
	        }
	    }
	
	/**
	 * Created when the class loads and bound to that thread's looper. ServerCall reports errors to
	 * it through arg1, and loadImageToDisplay posts work to it.
	 */
	private static Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.arg1)
			{
			case SsoLogin.ERROR_SERVER_CONNECTION:
				Toast.makeText(AddPicture.instance, R.string.err_no_connection, Toast.LENGTH_LONG).show();
				break;
			case SsoLogin.ERROR_IMAGE_URL_MALFORMED:
				Toast.makeText(AddPicture.instance, R.string.addimage_malformed_imgurl, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Scales by independent factors, e.g. 1600x1200 with newHeight 600 and newWidth 800 gives 0.5
	 * and 0.5. Note that height comes before width in the parameters.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}


	/**
	 * Recycles the previous tempBitmap, then decodes with inSampleSize 2, halving each side:
	 * 3264x2448 becomes 1632x1224, a quarter of the pixels.
	 */
	private Bitmap setupImage(Intent data){
		Bitmap bmp;

		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = 2;

		if (tempBitmap != null)
		{
			tempBitmap.recycle();
		}
		tempBitmap = null;

		bmp = otherImageProcessing(option);
		return bmp;
	}

	/**
	 * Reads the file behind outputFileUri and sets it as the MMSbody Uri only if decoding did not
	 * throw. On any exception it logs and returns null, and the finally block closes the stream in
	 * every case.
	 */
	private Bitmap otherImageProcessing(BitmapFactory.Options option)
	{
		Bitmap bmp = null;
		FileInputStream is = null;
		try
		{
			is = new FileInputStream(outputFileUri.getPath());
			BufferedInputStream b = new BufferedInputStream(is);
			bmp = BitmapFactory.decodeStream(b, null, option);
			MMSbody.setUri(outputFileUri);
			is.close();
			b.close();
		}
		catch (Exception e)
		{
			Log.e("ManageImage-otherImageProcessing", "Cannot load image", e);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
					is = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();

				}

			}
		}
		return bmp;

	}
	/**
	 * Test helper: two spinners write target dimensions and a byte limit into MmsConfig, and a
	 * button writes the resized current image to external storage.
	 */
	private void setTestImageSave()
	{
		Spinner imageSizeSelector = (Spinner) findViewById(R.id.imageSizeSelector);
		ArrayAdapter<CharSequence> adapterForSpinner = ArrayAdapter.createFromResource(this, R.array.sizes, android.R.layout.simple_spinner_item);
		adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		imageSizeSelector.setAdapter(adapterForSpinner);

		imageSizeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Positions outside 0 to 3 leave the configured size unchanged.
				switch (pos)
				{
					case 0:
						Log.d(TAG, "800x600");
						MmsConfig.setImageWidth(800);
						MmsConfig.setImageHeight(600);
						break;
					case 1:
						Log.d(TAG, "1024x768");
						MmsConfig.setImageWidth(1024);
						MmsConfig.setImageHeight(768);
						break;
					case 2:
						Log.d(TAG, "1280x960");
						MmsConfig.setImageWidth(1280);
						MmsConfig.setImageHeight(960);
						break;
					case 3:
						Log.d(TAG, "2048x1536");
						MmsConfig.setImageWidth(2048);
						MmsConfig.setImageHeight(1536);
						break;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		Spinner imageByteSizeSelector = (Spinner) findViewById(R.id.imageByteSizeSelector);
		ArrayAdapter<CharSequence> adapterForByteSpinner = ArrayAdapter.createFromResource(this, R.array.bytesizes,
				android.R.layout.simple_spinner_item);
		adapterForByteSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		imageByteSizeSelector.setAdapter(adapterForByteSpinner);

		imageByteSizeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				switch (pos)
				{
					case 0:
						Log.d(TAG, "95kB");
						MmsConfig.setMaxImageSize(95);
						break;
					case 1:
						Log.d(TAG, "195kB");
						MmsConfig.setMaxImageSize(195);
						break;
					case 2:
						Log.d(TAG, "295kB");
						MmsConfig.setMaxImageSize(295);
						break;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		Button saveImage = (Button) findViewById(R.id.saveimage);
		saveImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String file;
				if(MMSbody.getUri().toString().startsWith("file://")){
					file = MMSbody.getUri().toString().substring(7);
				}else{
					String[] proj =
					{ MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(MMSbody.getUri(), proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					 file = cursor.getString(column_index);
				}
				
				if (!file.equals("")){
					byte[] imageData = UriImage.readFromFile(file);
					UriImage img = new UriImage(MMSRazglednica.getInstance(), imageData);
					img.getResizedImageData(MmsConfig.getImageWidth(), MmsConfig.getImageHeight(), MmsConfig.getMaxImageSize());
					FileOutputStream out = null;
					try
					{
						try
						{
							// The file name encodes the settings, e.g.
							// resizedImage_test800_600-95.jpg for the first choice in each
							// spinner.
							out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/resizedImage_test"
									+ MmsConfig.getImageWidth() + "_" + MmsConfig.getImageHeight() + "-" + MmsConfig.getMaxImageSize() + ".jpg");
							out.write(img.getImageData());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Log.d(TAG, e.getMessage());
						}
					}
					finally
					{

					}
				}
			}
		});

	}
	
	@Override
	public void finish() {
		super.finish();
		// Passing 0 for both animations turns off the closing transition.
		overridePendingTransition(0, 0);
	}
	/**
	 * A null path is ignored. http paths are saved in an ImageContainer in internal storage and
	 * loaded in the background; any other path is decoded directly.
	 */
	private void loadImage(String path){
		if (path != null){
			if (path.startsWith("http")){
				// remote image: remember its address and fetch it in the background
				ImageContainer tempStore = new ImageContainer(path);
				InternalStorage.saveToStore(AddPicture.instance, InternalStorage.STORE_TEMPORARY_IMAGE_PATH, tempStore);
				loadImageToDisplayFromThread(path);
			}
			else 
			{

				loadImageToDisplay(path);
				
			}
		}
		
	}
	private void loadImageToDisplayFromThread(final String path) {
		Thread thread = new Thread(new Runnable(){
			
			@Override
			public void run() {
				// Reads the container back. If it already has a temporary path from an earlier
				// download, that file is reused; otherwise the image is fetched and its local path
				// recorded.
				ImageContainer temporaryStore = (ImageContainer) InternalStorage.loadFromStore(AddPicture.instance,InternalStorage.STORE_TEMPORARY_IMAGE_PATH);
				if(temporaryStore != null && temporaryStore.getTemporaryPath() != null){
					loadImageToDisplay(temporaryStore.getTemporaryPath());
				}else{
					//Load the image from server
					ServerCall sCall = new ServerCall(-1,mHandler, null, null);
					String tempPath = sCall.getImageFromURL(temporaryStore.getExternalPath());	
					temporaryStore.setTemporaryPath(tempPath);
					loadImageToDisplay(tempPath);
				}
				
			}
		});
		thread.start();
		// Runs right after the thread starts, on the calling thread, while the download continues.
		Toast.makeText(AddPicture.instance, R.string.addimage_downloading_image, Toast.LENGTH_LONG).show();
	}
	private void loadImageToDisplay(final String path) {
		// Posting to mHandler moves decoding and view updates off the download thread onto the
		// handler's looper.
		mHandler.post(new Runnable(){
			public void run(){
				Bitmap bmp = UriImage.loadScaledBitmap(path);
				if (bmp != null){		
					MMSbody.setBmp(bmp);
					MMSbody.setUri(Uri.parse(path));
					
				}else{
					// The error toast appears only for a null path; a path that fails to decode
					// shows nothing.
					if (path == null)Toast.makeText(AddPicture.instance, R.string.error_no_image_data, Toast.LENGTH_LONG).show();					
				}
				// Shows whatever bitmap MMSbody holds, so a failed load leaves the previous image
				// on screen.
				if (img != null && MMSbody.getBmp() != null)
				{
					img.setImageBitmap( MMSbody.getBmp());
				}
			}
		});
	}
	
	
}
