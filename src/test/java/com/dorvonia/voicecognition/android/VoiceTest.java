/*
 * Robolectric tests of the voice question screen, RSVPRecognitionActivity, opened either from the
 * rain page's mic or on its own. The speech engine's init is forced to succeed. Recognizer events
 * are then fed through Robolectric shadows, and the tests assert on the screen text and on the
 * list of spoken texts. The static helpers look up the most recently created TextToSpeech and
 * SpeechRecognizer, so they only make sense after open and listen have made the activity create
 * them.
 */
package com.dorvonia.voicecognition.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.hf.rain.R;
import com.hf.rain.WorldTest;
import com.hf.rain.activity.RainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.AppHost;

public class VoiceTest extends WorldTest {

	private static ShadowTextToSpeech tts() {
		// Returns the shadow of the newest TextToSpeech instance, which is the activity's own once
		// open has run.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	private static ShadowSpeechRecognizer recognizer() {
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	/** The voice screen started by intent, its speech engine ready. */
	private static ActivityController<RSVPRecognitionActivity> open(Intent intent) {
		ActivityController<RSVPRecognitionActivity> c = Robolectric.buildActivity(RSVPRecognitionActivity.class, intent).setup();
		// The activity waits for engine init; firing SUCCESS by hand lets the prompt and later
		// answers be spoken.
		tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return c;
	}

	/** Taps the mic once what is spoken has ended; the recognizer is ready. */
	private static ShadowSpeechRecognizer listen(Activity voice) {
		AppHost.settle(0.2, null);
		// Every result or error a test feeds goes through listen first, so the recognizer has been
		// started and reported ready before it gets input.
		voice.findViewById(R.id.rsvp_img_mic).performClick();
		AppHost.settle(0.2, null);
		recognizer().triggerOnReadyForSpeech(new Bundle());
		return recognizer();
	}

	private static Bundle heard(String text) {
		Bundle b = new Bundle();
		// Builds the RESULTS_RECOGNITION key with a one-element list, the shape SpeechRecognizer
		// result bundles use.
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text)));
		return b;
	}

	private static String screen(Activity a) {
		// Collects the text of the whole window so assertions can match its newline-ended lines.
		return AppHost.texts(a.getWindow().getDecorView());
	}

	@Test
	public void questionAboutBeijingIsAnsweredAndSpoken() {
		// Starts the app at Shanghai's coordinates; the question asked still names Beijing, and
		// the answer follows the question, not the location.
		RainActivity rain = startApp(31.2304, 121.4737);
		rain.findViewById(R.id.ivMike).performClick();
		ActivityController<RSVPRecognitionActivity> c = open(shadowOf(rain).getNextStartedActivity());
		Activity voice = c.get();
		assertTrue(screen(voice), screen(voice).contains(voice.getString(R.string.rsvp_welcome)));

		ShadowSpeechRecognizer rec = listen(voice);
		// A partial result comes first; only the final result at the next step is sent as the
		// query.
		rec.triggerOnPartialResults(heard("北京"));
		rec.triggerOnResults(heard("北京今天天气怎么样"));
		String answer = "北京今天晴转多云，最高1℃，最低-8℃";
		AppHost.settle(5, () -> screen(voice).contains(answer));
		// The recognised question is shown in Chinese quotes, followed by the answer, as the last
		// two lines.
		assertTrue(screen(voice), screen(voice).endsWith("“北京今天天气怎么样”\n" + answer + "\n"));
		// The welcome is shown but not spoken: exactly two texts are spoken, the waiting prompt
		// and then the answer.
		assertEquals(Arrays.asList(voice.getString(R.string.rsvp_query_waiting), answer), tts().getSpokenTextList());

		voice.findViewById(R.id.rsvp_btn_back).performClick();
		assertTrue(voice.isFinishing());
		// Walking the controller to destroy must shut down the speech engine and destroy the
		// recognizer.
		c.pause().stop().destroy();
		assertTrue(tts().isShutdown() && recognizer().isDestroyed());
	}

	@Test
	public void queryErrorsAreListedRecognitionErrorsOnlySpoken() {
		// A null intent shows that the screen works without being started from the rain page.
		ActivityController<RSVPRecognitionActivity> c = open(null);
		Activity voice = c.get();
		String error = voice.getString(R.string.rsvp_query_error);
		listen(voice).triggerOnResults(heard("火星天气怎么样"));
		// A place the server cannot answer ends the screen with the query error line after the
		// quoted question.
		assertTrue(screen(voice), AppHost.settle(5, () -> screen(voice).endsWith("“火星天气怎么样”\n" + error + "\n")));
		listen(voice).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		listen(voice).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		String noData = voice.getString(R.string.rsvp_recognition_no_data);
		String failed = voice.getString(R.string.rsvp_recognition_error);
		AppHost.settle(1, null);
		// Recognition errors add no lines: the screen still ends with the earlier query error.
		assertTrue(screen(voice), screen(voice).endsWith(error + "\n"));
		// Spoken order is the waiting prompt, the query error, then the no-match text and the
		// network-failure text, one for each recognition error.
		assertEquals(Arrays.asList(voice.getString(R.string.rsvp_query_waiting), error,
				noData, failed),
				tts().getSpokenTextList());
		c.destroy();
	}

	/** An odd last string has no question and is never shown. */
	@Test
	public void topicsRotateOverOddArray() throws Exception {
		ActivityController<RSVPRecognitionActivity> c = open(null);
		// Reflection swaps the topic array for one of odd length, where topics and questions
		// alternate in pairs.
		Field questions = RSVPRecognitionActivity.class.getDeclaredField("mQuestions");
		questions.setAccessible(true);
		questions.set(c.get(), new String[] { "雨", "下雨吗？", "风", "风大吗？", "雪" });
		// Within six seconds the second pair is shown, then rotation wraps back to the first pair,
		// skipping the unpaired "雪".
		assertTrue(AppHost.settle(6, () -> screen(c.get()).startsWith("风\n风大吗？\n")));
		assertTrue(AppHost.settle(6, () -> screen(c.get()).startsWith("雨\n下雨吗？\n")));
		c.destroy();
	}
}
