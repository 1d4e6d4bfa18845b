/*
 * Draws the product name, the version, an optional license line and a footer onto the splash PNG
 * loaded from images/<lower-case product name>-splash.png. It returns the image, which the caller
 * must show and dispose. The font size depends on the operating system name, which is read once
 * when the class loads.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.LicenseInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SplashImages {
  protected static final String osName = System.getProperty("os.name");

  public static Image createSplash(Display display) {
    Image logo = new Image(display, "images/" + AppSettings.getInstance().getProductName().toLowerCase() + "-splash.png");
    GC gc = new GC(logo);
    int fontsize = 9;
    // Mac OS X gets 13-point text; all other systems use 9.
    if (osName.startsWith("Mac OS X"))
      fontsize = 13;
    else if (osName.startsWith("Linux"))
      fontsize = 9;
    Font font = new Font(display, "Verdana", fontsize, SWT.BOLD);
    gc.setFont(font);
    final int lineY = 220;
    int aveCharWidth = gc.getFontMetrics().getAverageCharWidth();
    int adjLineY = lineY;
    if (osName.startsWith("Linux"))
      adjLineY = lineY;
    gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
    // Text is centred on x = 320 by subtracting half its estimated width: an 8-character name at 7
    // pixels per character starts at 320 - 28 = 292.
    gc.drawText(AppSettings.getInstance().getProductName(), 320 - (AppSettings.getInstance().getProductName().length() * aveCharWidth / 2), 130);
    
    // The bold font is freed before the plain one replaces it, and the character width is measured
    // again for the new font.
    font.dispose();
    font = new Font(display, "Verdana", fontsize, SWT.NORMAL);
    gc.setFont(font);
    aveCharWidth = gc.getFontMetrics().getAverageCharWidth();
    // check for valid license present
    if (LicenseInfo.getInstance().isLicensed() && !LicenseInfo.getInstance().getLicenseType().equals("Old"))
      if (LicenseInfo.getInstance().getLicenseType().equals("Transaction"))
        gc.drawText("License Type: " + LicenseInfo.getInstance().getLicenseType() + "; " + "Signatures: " + LicenseInfo.getInstance().getSignatures(), 10, adjLineY);
      else
        gc.drawText("License Type: " + LicenseInfo.getInstance().getLicenseType() + "; " + "Licensee: " + LicenseInfo.getInstance().getLicensee(), 10, adjLineY);
    
    gc.drawText(AppSettings.getInstance().getVersionText(), 320 - (AppSettings.getInstance().getVersionText().length() * aveCharWidth / 2), 150);

    gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
    String mesg = AppSettings.getInstance().getFooterText();
    // The footer is centred on x = 225 and drawn with a transparent background; Windows places it
    // at y 275 and other systems at 278.
    gc.drawText(mesg, 225 - (mesg.length() * aveCharWidth / 2), osName.startsWith("Windows") ? 275 : 278, true);
    // Releases the GC and the font. The returned image belongs to the caller.
    gc.dispose();
    font.dispose();
    return logo;
  }
}
