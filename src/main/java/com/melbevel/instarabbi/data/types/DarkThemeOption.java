/*
 * Three-way theme choice with int codes. fromInt maps 0 to LIGHT and 1 to DARK, and sends every
 * other number to SYSTEM; getString gives a fixed English label, with null falling through to
 * "System".
 */
package com.melbevel.instarabbi.data.types;

public enum DarkThemeOption {

    LIGHT(0),
    DARK(1),
    SYSTEM(2);

    public final int value;
    DarkThemeOption(int value) { this.value = value; }

    public static DarkThemeOption fromInt (int value) {
        if (value == LIGHT.value) return LIGHT;
        if (value == DARK.value) return DARK;
        return SYSTEM;
    }

    public static String getString (DarkThemeOption darkThemeOption) {
        if (darkThemeOption == LIGHT) return "Light";
        if (darkThemeOption == DARK) return "Dark";
        return "System";
    }
}
