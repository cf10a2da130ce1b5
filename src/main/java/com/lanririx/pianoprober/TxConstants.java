/*
 * Integer codes shared by TxCorePipe and SetPianoHelper. They cover app modes, detection result
 * bit flags tested with & against TxDetectAudioSignal results, message codes for the pipe's
 * handler thread, and notice codes sent to the helper handler. The notices are negative, so they
 * differ from the positive flag combinations that are sent to the same handler as the message's
 * what.
 */
package com.lanririx.pianoprober;

public final class TxConstants {
    /**
     * When beginDetection receives this value, it replaces it with TxCore's current app mode.
     */
    public static final int AM_Default = 0;

    // AppMode
    public static final int AM_InsDiagnosis = 6;

    // Detection result flags
    public static final int DETECTRESULT_NONE = 0x00;

    /**
     * Detection flags are single bits, so one result can carry several of them at once.
     */
    public static final int DETECTRESULT_NEWSTRING = 0x01;
    public static final int DETECTRESULT_EXCEEDRANGE = 0x02;
    public static final int DETECTRESULT_SAMESTRING = 0x04;
    public static final int DETECTRESULT_QUICKDET = 0x08;

    public static final int DETECTRESULT_AUDIO_B = 0x10;
    public static final int DETECTRESULT_SIGNAL = 0x20;
    public static final int DETECTRESULT_AUDIO_I = 0x40;
    public static final int DETECTRESULT_AUDIO_E = 0x80;
    /**
     * processAudioSignal collects the amplitude pair for this bit and removes the bit before
     * forwarding the rest.
     */
    public static final int DETECTRESULT_AUDIO_AMP = 0x100;
    public static final int DETECTRESULT_LOWPRICESE = 0x200;
    public static final int DETECTRESULT_CHANGESTRING = 0x400;

    /**
     * Makes processAudioSignal call finishDetection(false) and skip further handling of that
     * sample.
     */
    public static final int DETECTRESULT_FINISHDETECTION = 0x4000;
    public static final int DETECTRESULT_COMPLETE = 0x8000;

    private TxConstants() {
    }

    // Msg Type
    public static final int Msg_GetBuffer = 1;

    // txcore interface message
    public static final int MSG_Finish = 2;
    /**
     * Handled on the pipe thread by clearing the discard flag.
     */
    public static final int MSG_ResumeDetection = 3;
    public static final int MSG_ChangeString = 4;
    public static final int MSG_StringChanged = 5;
    public static final int MSG_ChangeMode = 6;
    public static final int MSG_ModeChanged = 7;
    public static final int MSG_ChangeUnison = 8;
    public static final int MSG_UnisonChanged = 9;
    public static final int MSG_NoticeMuteUnison = 10;

    // Notice Important Change
    public static final int NoticeChangedPlayingKey = -1;
    public static final int NoticeChangedPitchRecognitionMode = -2;
    public static final int NoticeMuteUnison = -3;

}
