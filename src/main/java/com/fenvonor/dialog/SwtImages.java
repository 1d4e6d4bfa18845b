package com.fenvonor.dialog;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Loads the program's images, by a path relative to the working folder.
 */
public class SwtImages {

	/**
	 * A null display means the display of the calling thread.
	 */
	public static Image loadImage(Display display, String path) {
		return new Image(display, path);
	}
}
