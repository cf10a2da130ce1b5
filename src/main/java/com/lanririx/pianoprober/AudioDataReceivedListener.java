/*
 * Callback through which each block of 16-bit audio samples is handed to a listener.
 */
package com.lanririx.pianoprober;

interface AudioDataReceivedListener {
    void onAudioDataReceived(short[] data);
}
