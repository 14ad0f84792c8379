/*
 * Tests how answer XML is turned into a reply, and which error codes a QueryTask reports. The
 * parser cases show that a result is kept only when the status is SUCCESS and the answer points to
 * a single city. QueryTask runs in the test thread against a proxy listener that records every
 * callback, first with a question the server cannot answer and then with the server address
 * pointed at a closed port.
 */
package com.dorvonia.voicecognition.android.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvonia.voicecognition.android.speech.SpeechListener;
import com.hf.rain.WorldTest;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AnswerTest extends WorldTest {

	private static String parse(String fields) throws Exception {
		// Wraps the given fields between a SUCCESS status and a "晴" result, so each case differs
		// only in topic and location fields.
		return WeatherAnswerParser.ResponseParse("<answer><status>SUCCESS</status>" + fields + "<result>晴</result></answer>");
	}

	@Test
	public void parserKeepsOnlyAnswersForOneCity() throws Exception {
		assertNull(WeatherAnswerParser.ResponseParse("<answer><status>FAILURE</status><location>北京</location><result>晴</result></answer>"));
		// A weather topic needs a location; a space inside the location name still passes.
		assertEquals("晴", parse("<topic>weather</topic><location>北 京</location>"));
		assertEquals("晴", parse("<topic>talk</topic>"));
		// An instruction topic yields null even when a location is given.
		assertNull(parse("<topic>instruction</topic><location>北京</location>"));
		assertNull(parse("<topic>weather</topic>"));
		// A duplicate location list or a province instead of a city both yield null, as does an
		// answer with no status.
		assertNull(parse("<location>[南京],[南京市]</location><duplicate>true</duplicate>"));
		assertNull(parse("<location>江苏</location><is_province>true</is_province>"));
		assertNull(WeatherAnswerParser.ResponseParse("<answer><result>晴</result></answer>"));
	}

	/** The listener calls a QueryTask for question makes. */
	private static List<String> query(String question) {
		List<String> calls = new ArrayList<String>();
		// A dynamic proxy turns each SpeechListener call into its method name plus argument list,
		// e.g. "onQueryError[20004]".
		SpeechListener listener = (SpeechListener) Proxy.newProxyInstance(SpeechListener.class.getClassLoader(),
				new Class<?>[] { SpeechListener.class }, (p, m, a) -> {
					calls.add(m.getName() + Arrays.toString(a));
					return null;
				});
		// run is called directly rather than on a thread, so every callback has happened by the
		// time it returns; the context is null.
		new QueryTask(null, question, listener).run();
		return calls;
	}

	@Test
	public void queryErrorCodes() throws Exception {
		assertEquals(Arrays.asList("onQueryError[20004]"), query("火星天气怎么样"));
		// Binding to port 0 and then closing the socket yields a local port that nothing listens
		// on.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// Pointing qa.url at that port in place of the test server's port makes the connection
		// fail, which is reported as 20002.
		System.setProperty("qa.url", System.getProperty("qa.url").replace(":" + server.port() + "/", ":" + closed.getLocalPort() + "/"));
		assertEquals(Arrays.asList("onQueryError[20002]"), query("北京天气怎么样"));
	}
}
