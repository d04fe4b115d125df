package com.evronor.hiphop;

/** How the screens play their tracks; radio stations are streamed. */
public enum PlayerType {
    STREAM
}
