/*
 * Stores each call in a private flag; unlike the phone's API, no backlight is switched.
 */
package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight API, which no registry serves: it only keeps whether
 * the light is on, since there is no light to switch here.
 */
public class Light {
    private static boolean on;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
