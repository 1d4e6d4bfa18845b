/*
 * Exits the JVM with status 0 when the watched widget is disposed; only used on Mac OS X.
 */
package com.fenvonor.app;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class ExitOnDispose implements DisposeListener {
	final BaseWindow owner;

	ExitOnDispose(BaseWindow instance) {
		this.owner = instance;
	}

	public void widgetDisposed(DisposeEvent ev) {
		System.exit(0);
	}
}
