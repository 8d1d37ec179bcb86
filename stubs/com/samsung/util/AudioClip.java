package com.samsung.util;

/**
 * Stand-in for the phone maker's AudioClip device API, which no registry serves. It makes no
 * sound: each play prints one line naming the clip's type and loop count.
 */
public class AudioClip {
    private int type;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.type = type;
    }

    public void play(int loop, int volume) {
        System.out.println("AudioClip type " + type + " play loop " + loop);
    }

    public void stop() {
    }
}
