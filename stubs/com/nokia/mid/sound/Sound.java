// Stand-in for the Nokia UI API's Sound, the phone's tone player, which is a device: it keeps the
// tone data and whether it is playing, and makes no sound.
package com.nokia.mid.sound;

public class Sound {

    byte[] data;
    int type;
    boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
