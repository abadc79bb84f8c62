/*
 * Reads a list of texts aloud through Android text-to-speech, creating the engine lazily and
 * shutting it down after the last text. The first speakAll only stores the list and starts the
 * engine, and onInit then calls speakAll again to queue the texts, each with a period added. Only
 * the last text carries the utterance id "finished", and its completion callback shuts the engine
 * down and clears it, so the next call starts a new one. Both entry points are synchronized, so
 * completion cannot interleave with queuing.
 */
package com.talvenor.android.audio;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.List;

public final class Speaker implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	private final Context context;
	private TextToSpeech tts;
	private List<String> pendingTexts;
	private boolean speaking;

	public Speaker(Context context) {
		this.context = context;
	}

	public final synchronized void speakAll(List<String> texts) {
		pendingTexts = texts;
		if (tts == null)
			tts = new TextToSpeech(context, this);
		else {
			// A new list that arrives during speech stops the current speech first, so the new
			// texts replace the old ones instead of queuing behind them.
			if (speaking)
				tts.stop();
			speaking = true;
			for (int i = 0; i < texts.size(); i++) {
				String text = texts.get(i) + ".";
				if (i == (texts.size() - 1)) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "finished");
					tts.speak(text, TextToSpeech.QUEUE_ADD, map);
				}
				else
					tts.speak(text, TextToSpeech.QUEUE_ADD, null);
			}
		}
	}

	@Override
	public void onInit(int status) {
		if (tts != null)
			tts.setOnUtteranceCompletedListener(this);
		speakAll(pendingTexts);
	}

	@Override
	public synchronized void onUtteranceCompleted(String utteranceId) {
		if ("finished".equals(utteranceId)) {
			speaking = false;
			if (tts != null) {
				if (speaking)
					tts.stop();
				tts.shutdown();
				tts = null;
			}
		}
	}
}
