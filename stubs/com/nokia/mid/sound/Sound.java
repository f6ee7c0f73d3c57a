// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves. The
// emulator plays no tone: play prints it, and getState tells whether its duration has passed.
package com.nokia.mid.sound;

public class Sound
{
    private int frequency;
    private long duration;
    private long endTime;

    public Sound(int frequency, long duration)
    {
        init(frequency, duration);
    }

    public void init(int frequency, long duration)
    {
        this.frequency = frequency;
        this.duration = duration;
    }

    public void setGain(int gain)
    {
    }

    public void play(int loops)
    {
        endTime = System.currentTimeMillis() + duration * loops;
        System.out.println("Sound: " + frequency + " Hz for " + duration + " ms");
    }

    /**
     * 0 while the last tone plays, 1 once it has stopped.
     */
    public int getState()
    {
        return System.currentTimeMillis() < endTime ? 0 : 1;
    }
}
