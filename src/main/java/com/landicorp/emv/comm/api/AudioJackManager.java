/*
 * Abstract manager for the audio-jack channel that adds a call to free audio resources.
 */
package com.landicorp.emv.comm.api;

public abstract class AudioJackManager extends CommunicationManagerBase {

    public abstract void closeAudioResource();
}
