package com.dorvonia.voicecognition.android.speech;

/**
 * 语音识别、语音播放与查询的回调
 */
public interface SpeechListener {

	/** 语音识别已就绪 */
	void onStartRecognitionSuccess();

	/** 用户开始说话 */
	void onSpeechStart();

	/** 说话结束 */
	void onSpeechEnd();

	/** 识别文字；bFinals为false时是中间结果 */
	void onRecognition(String text, Boolean bFinals);

	/** 没有识别到内容 */
	void onUserCanceled();

	/** 语音识别错误 */
	void onRecognitionError(int errCode);

	/** 音量变化 */
	void onVolumeChanged(int volume);

	/** 开始语音播放 */
	void onStartSpeak();

	/** 语音播放结束 */
	void onStopSpeak();

	/** 查询结果（查询线程中调用） */
	void onResult(String result);

	/** 查询错误（查询线程中调用） */
	void onQueryError(int errorCode);
}
