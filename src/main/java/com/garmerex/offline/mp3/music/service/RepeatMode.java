/*
 * Three repeat modes: no repeat, repeat all and repeat current.
 */
package com.garmerex.offline.mp3.music.service;

public enum RepeatMode {
    REPEAT_NONE,
    REPEAT_ALL,
    REPEAT_CURRENT
}
