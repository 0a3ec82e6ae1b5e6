package com.mivorio.dev601399.app707611;

/**
 * How the podcast screens play a track.
 */
public enum PlayerType {
    // Played as it arrives over the network
    STREAM
}
