/*
 * Uploads one recorded audio sample per call through the session's REST client, sending it as a
 * WAV stream plus its format fields and a sequence number. Samples arriving before the session,
 * app client and REST client all exist are logged and dropped.
 */
package com.lanviza.modules.audio;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.engine.Session;
import com.lanviza.library.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AudioReporter {
	/**
	 * Static, so numbering is shared by all reporters; it rises only for samples that reach the
	 * upload call, so a dropped sample or a failed WAV conversion doesn't use up a number.
	 */
	private static int audioSeq = 0;
	private AppStateProvider stateProvider;
	
	public AudioReporter(AppStateProvider stateProvider) {
		super();
		this.stateProvider = stateProvider;
	}

	public void sendAudioRecording(AudioSample sample) {
		Log.i(Config.TAG, "Sending audio sample");
		
		Session session = this.stateProvider.session();
		if (session == null || this.stateProvider.getAppClient() == null || session.getRestClient() == null) {
			Log.i(Config.TAG, "Session hasn't been initialized yet, discarding audio buffer");
			return;
		}

		try {
			RequestParams params = new RequestParams();
			params.put("sessionToken", session.getToken());
			params.put("seq", String.valueOf(AudioReporter.audioSeq));
			params.put("timestamp", String.valueOf(sample.getTimestamp()));
			
			params.put("samples", new ByteArrayInputStream(sample.toWavFile()));
			params.put("channels", String.valueOf(sample.getChannels()));
			params.put("source", String.valueOf(sample.getSource()));
			params.put("bitsPerSample", String.valueOf(sample.getBitsPerSample()));
			params.put("sampleRate", String.valueOf(sample.getSampleRate()));
			params.put("recordedSampleRate", String.valueOf(sample.getSampleRate()));

			Log.d(Config.TAG, "Audio parameters " + params);

			// The current value was already put into params, so the first upload carries 0.
			AudioReporter.audioSeq++;
			// A null handler is passed, so the upload's outcome isn't observed here.
			session.getRestClient().addAudioRecording(params, null);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
