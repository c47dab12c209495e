package com.cyratia.service;

import android.speech.tts.UtteranceProgressListener;

class TtsProgressListener extends UtteranceProgressListener
{
	final DataService.TextToSpeechListener owner;
	int speechVolume;

	TtsProgressListener(DataService.TextToSpeechListener owner)
	{
		this.owner = owner;
		// Speech plays one step below the stream maximum.
		speechVolume = owner.service.audioManager.
			getStreamMaxVolume(owner.service.streamType) - 1;
	}

	@Override
	public void onStart(String utterance_id)
	{
		// The ids pair up. text1 raises the volume when it starts. text2 restores savedVolume and
		// shuts the engine down when done or failed, so text2 must be the last utterance queued.
		if(utterance_id.equals("tts_text1_id"))
		{
			owner.service.audioManager.setStreamVolume(owner.service.streamType, speechVolume, 0);
		}
	}

	@Override
	public void onDone(String utterance_id)
	{
		if(utterance_id.equals("tts_text2_id"))
		{
			owner.service.audioManager.setStreamVolume(
				owner.service.streamType, owner.service.savedVolume,0);
			owner.service.tts.shutdown();
			owner.service.tts = null;
		}
	}

	@Override
	public void onError(String utterance_id, int error)
	{
		owner.service.log("TEXTOSPEECH ERROR: id = "+utterance_id + " code = " + error);
		onDone(utterance_id);
	}

	@Override
	public void onError(String utterance_id)
	{
		owner.service.log("TEXTOSPEECH ERROR: id = " + utterance_id);
		onDone(utterance_id);
	}
}
