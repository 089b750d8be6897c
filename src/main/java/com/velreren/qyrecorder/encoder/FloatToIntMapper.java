package com.velreren.qyrecorder.encoder;

/**
 * Maps a float value, adjusted by a float parameter, to an int.
 */
public interface FloatToIntMapper {
    int map(float value, float parameter);
}
