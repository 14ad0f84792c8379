/*
 * Wraps Android's SpeechRecognizer and TextToSpeech and forwards their events to one
 * SpeechListener. startVoiceRecognition starts listening with partial results, and the
 * recognizer's callbacks are mapped onto listener calls, with no-match and timeout reported as a
 * user cancel. Text sent to startSpeaker before the speech engine has finished init is held as
 * pending and spoken once init succeeds. Each utterance gets a fresh id, and progress callbacks
 * are moved to the UI thread and reported only while their id is still the current one. Because of
 * this, stopSpeaker or a newer startSpeaker silences the older utterance's callbacks.
 */
package com.dorvonia.voicecognition.android.speech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 语音处理：Android的SpeechRecognizer识别，TextToSpeech播放
 */
public class SpeechTreat {

	private Activity mActivity;
	private SpeechListener mListener;
	private SpeechRecognizer mRecognizer; // 语音识别
	private TextToSpeech mTts; // 语音播放
	private boolean mTtsReady = false; // TextToSpeech初始化成功
	private String mPendingText = null; // 初始化完成前要播放的文字
	private String mUtteranceId = null; // 当前播放的id；停止后为null，其回调不再上报
	/**
	 * Counter behind the utterance ids, so each id differs within one object: the first spoken
	 * text gets "rsvp1", the next "rsvp2".
	 */
	private int mUtteranceCount = 0;

	public SpeechTreat(Activity activity, SpeechListener listener) {
		mActivity = activity;
		mListener = listener;

		mRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
		mRecognizer.setRecognitionListener(mRecognitionListener);

		// onInit can arrive after startSpeaker calls. If its status is not SUCCESS, mTtsReady
		// stays false and every later text is only kept as pending, each one replacing the last.
		mTts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					mTts.setLanguage(Locale.CHINESE);
					mTtsReady = true;
					// Only the last text requested before init is spoken, since each early
					// startSpeaker call overwrites mPendingText.
					if (mPendingText != null) {
						String text = mPendingText;
						mPendingText = null;
						startSpeaker(text);
					}
				}
			}
		});
		mTts.setOnUtteranceProgressListener(mProgressListener);
	}

	/** 开始语音识别 */
	public void startVoiceRecognition() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		// With partial results on, onPartialResults fires during speech and is reported as a
		// non-final recognition.
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		mRecognizer.startListening(intent);
	}

	/** 结束录音，等待识别结果 */
	public void stopListening() {
		mRecognizer.stopListening();
	}

	/** 播放文字，替换正在播放的 */
	public void startSpeaker(String text) {
		// Before init the text is only stored; the method returns without speaking.
		if (!mTtsReady) {
			mPendingText = text;
			return;
		}
		// The new id is set before speak, so late callbacks from the utterance being flushed no
		// longer match and are dropped.
		mUtteranceId = "rsvp" + (++mUtteranceCount);
		mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, mUtteranceId);
	}

	/** 停止播放；不再回调onStopSpeak */
	public void stopSpeaker() {
		mPendingText = null;
		// With the id cleared, onDone or onError from the stopped utterance matches nothing, so no
		// onStopSpeak follows.
		mUtteranceId = null;
		mTts.stop();
	}

	public void onDestroy() {
		mPendingText = null;
		mUtteranceId = null;
		mRecognizer.destroy();
		mTts.shutdown();
	}

	/** 识别结果中最好的一条 */
	private static String bestText(Bundle results) {
		ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// Gives null when the bundle has no result list or an empty one, so onRecognition can
		// receive null text.
		return texts != null && !texts.isEmpty() ? texts.get(0) : null;
	}

	private RecognitionListener mRecognitionListener = new RecognitionListener() {
		@Override
		public void onReadyForSpeech(Bundle params) {
			mListener.onStartRecognitionSuccess();
		}

		@Override
		public void onBeginningOfSpeech() {
			mListener.onSpeechStart();
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			// The float is cast toward zero: 3.7 becomes 3 and -2.5 becomes -2.
			mListener.onVolumeChanged((int) rmsdB);
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
			mListener.onSpeechEnd();
		}

		@Override
		public void onError(int error) {
			// These two codes become onUserCanceled; every other error code goes to
			// onRecognitionError unchanged.
			if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
				mListener.onUserCanceled();
			} else {
				mListener.onRecognitionError(error);
			}
		}

		@Override
		public void onResults(Bundle results) {
			mListener.onRecognition(bestText(results), true);
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
			mListener.onRecognition(bestText(partialResults), false);
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};

	// TextToSpeech calls these on its own thread; they are handed to the UI thread.
	private UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
		@Override
		public void onStart(final String utteranceId) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The id is compared when the Runnable runs, not when the callback fires, so
					// an utterance replaced in between is not reported.
					if (utteranceId.equals(mUtteranceId)) {
						mListener.onStartSpeak();
					}
				}
			});
		}

		@Override
		public void onDone(String utteranceId) {
			stopped(utteranceId);
		}

		@Override
		public void onError(String utteranceId) {
			stopped(utteranceId);
		}

		private void stopped(final String utteranceId) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// onDone and onError both end here. Clearing the id inside the match lets the
					// listener get at most one onStopSpeak per utterance.
					if (utteranceId.equals(mUtteranceId)) {
						mUtteranceId = null; // onStopSpeak may start the next one
						mListener.onStopSpeak();
					}
				}
			});
		}
	};
}
