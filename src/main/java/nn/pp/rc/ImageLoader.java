package nn.pp.rc;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Loads the console's images, from the code base when there is one, else from the class path.
 */
public class ImageLoader
{
	private URL codeBase;

	public ImageLoader(URL codeBase)
	{
		this.codeBase = codeBase;
	}

	/**
	 * Loads the image at path (e.g. "nn/pp/rc/buttons.gif") and waits until it is loaded fully.
	 * Returns null when it is not found.
	 */
	public Image loadImage(String path)
	{
		URL url = null;
		try {
			if (codeBase != null)
				url = new URL(codeBase, path);
		} catch (Exception e) {
			url = null;
		}
		// The class path is tried only when no code base URL can be built; a built URL with
		// nothing behind it gives null below.
		if (url == null)
			url = ImageLoader.class.getClassLoader().getResource(path);
		if (url == null)
			return null;

		Image img = Toolkit.getDefaultToolkit().getImage(url);
		MediaTracker mt = new MediaTracker(new Canvas());
		mt.addImage(img, 0);
		try {
			// Blocks until the image has loaded or failed.
			mt.waitForID(0);
		} catch (InterruptedException e) {
		}
		if (mt.isErrorID(0))
			return null;
		return img;
	}
}
