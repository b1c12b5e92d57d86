// Stands in for the Nokia UI API's DirectGraphics (no registry serves that jar): only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_180 = 180;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
