/*
 * Receives UserDataManager's finished-video events and per-second bonus ticks, the ticks off the
 * UI thread.
 */
package com.dratavel.truthordare.Managers.UserDataManager;

public interface UserDataManagerDelegate {
    void adDidFinishPlaying();
    void timeBonusTimerDidTick();
}
