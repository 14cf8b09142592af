package com.taldario.androidegret;

/**
 * Answers a call of the game: code 0 is success, data what the game is handed back.
 */
public interface SDKCallback<T> {

    void callback(int code, T data);
}
