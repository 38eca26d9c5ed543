/*
 * Serializable pair of image paths: an external path given at construction and a temporary path
 * that stays null until setTemporaryPath is called.
 */
package si.brirarel.razglednica.data;

import java.io.Serializable;

public class ImageContainer implements Serializable {
	private static final long serialVersionUID = 6974585277768578821L;

	private String mExternalPath;
	
	private String mTemporaryPath;
	
	public ImageContainer(String ePath) {
		mExternalPath = ePath;
		mTemporaryPath = null;
	}
	
	public String getTemporaryPath() {
		return mTemporaryPath;
	}

	public void setTemporaryPath(String mTemporaryPath) {
		this.mTemporaryPath = mTemporaryPath;
	}

	public String getExternalPath() {
		return mExternalPath;
	}

	public void setExternalPath(String mExternalPath) {
		this.mExternalPath = mExternalPath;
	}
}
