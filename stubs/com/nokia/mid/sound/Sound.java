// Stand-in for Nokia's device API class com.nokia.mid.sound.Sound (served by no registry):
// it keeps the tone data and a playing state; no speaker is emulated, so nothing is heard.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private final int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        playing = data != null && type == FORMAT_TONE && loops >= 0;
    }

    public void stop() {
        playing = false;
    }
}
