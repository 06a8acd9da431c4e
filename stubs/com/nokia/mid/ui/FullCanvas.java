// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves.
// It is only what the game uses: a Canvas that takes the whole screen from its constructor on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode( true );
	}
}
