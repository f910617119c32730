/*
 * Names the kinds of player; only STREAM is defined.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

public enum PlayerType {
    STREAM
}
