package com.fenvonor.app;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

class SplashCloser implements Runnable {
	final BaseWindow owner;
	private final Image image;
	private final ProgressBar progressBar;
	private final Shell shell;

	SplashCloser(BaseWindow instance, ProgressBar progressBar, Shell shell, Image image) {
		this.owner = instance;
		this.progressBar = progressBar;
		this.shell = shell;
		this.image = image;
	}

	/**
	 * Ten steps of 800 ms, about 8 seconds, on the UI thread; pending events, the bar's repaint
	 * among them, are handled at each step. After that it closes the splash and frees its image.
	 */
	public void run() {
		int max = 10;
		for (int i = 0; i < max; i++) {
			progressBar.setSelection(i + 1);
			while (shell.getDisplay().readAndDispatch()) {}
			try {
				Thread.sleep(800);
			} catch (Throwable th) {
			}
		}
		shell.close();
		image.dispose();
	}
}
