/*
 * Callbacks that report whether a hardware-ID migration request succeeded or failed.
 */
package com.TalraDor.hwidmigrate;

public interface HWIDUpdateListener {
    public void onHWIDMigrationSuccess();
    public void onHWIDMigrationFail();
}
