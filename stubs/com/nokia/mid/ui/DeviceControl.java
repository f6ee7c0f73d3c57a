// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. The
// emulator has no vibrator, so this only prints what it was asked to do.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        System.out.println("Vibra: " + frequency + " for " + duration + " ms");
    }
}
