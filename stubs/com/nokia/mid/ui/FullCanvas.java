// Stand-in for Nokia's device API class com.nokia.mid.ui.FullCanvas (served by no registry):
// a plain full-screen MIDP Canvas, so the game compiles and runs in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
