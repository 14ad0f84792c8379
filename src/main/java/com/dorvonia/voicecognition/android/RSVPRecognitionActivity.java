/*
 * Runs a voice question-and-answer screen. Tapping the microphone starts recognition through
 * SpeechTreat, which calls back into the SpeechListener methods here. A final recognized text is
 * added to the list, a waiting prompt is spoken, and a QueryTask runs on its own thread, with its
 * outcome arriving through onResult or onQueryError. The Boolean flags and mMessage coordinate
 * speech with the query: while mIsSearching is set, a result is parked in mMessage and only spoken
 * from onStopSpeak once the prompt ends. A timer thread posts UPDATE_TOPIC every five seconds so
 * mHandler rotates the topic texts on the main thread.
 */
package com.dorvonia.voicecognition.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvonia.voicecognition.android.adapter.RSVPAdapter;
import com.dorvonia.voicecognition.android.adapter.RSVPData;
import com.dorvonia.voicecognition.android.query.QueryTask;
import com.dorvonia.voicecognition.android.speech.SpeechListener;
import com.dorvonia.voicecognition.android.speech.SpeechTreat;

import java.util.ArrayList;

/**
 * 语音识别问答界面 RSVPRecognitionActivity
 */
public class RSVPRecognitionActivity extends Activity implements SpeechListener {

	/**
	 * Pages of the ViewPager in order: index 0 is the topic page, index 1 the answer list, which
	 * chagedState relies on.
	 */
	private ArrayList<View> mPageViews;

	/**
	 * Message code the timer thread sends to mHandler to rotate the topic pair.
	 */
	private static final int UPDATE_TOPIC = 1;

	private SpeechTreat mSpeechTreat = null; // 语音处理
	/**
	 * Holds the latest query thread so onDestroy can interrupt it; each final recognition replaces
	 * it.
	 */
	private Thread mTaskThread = null; // 查询线程
	private Thread mTimeThread = null; // 时间线程
	private View mListLayout = null;
	private RSVPAdapter mRSVPAdapter = null;

	// 控件
	private ImageView mBackImg = null; // 退出键
	private TextView mTopicTv = null, mQuestionTv = null; // 提问题
	private ListView mListView = null; // 应答列表
	private ImageView mMicImg = null; // 麦克图标
	private ImageView mCircuImg = null; // 动画圆
	private ViewPager mViewPager;

	/**
	 * Conversation history; this same list instance is handed to the adapter, so adding here and
	 * calling setList refreshes the rows.
	 */
	private ArrayList<RSVPData> mData = null; // 答案数据

	// 变量
	private Boolean mIsStarting = false, // 是否语音识别初始化
	mIsLintening = false, // 是否语音中
	mIsSearching = false, // 是否检索中
	mIsTalking = false; // 是否语音播放中
	/**
	 * Result text parked while the waiting prompt still plays: set by speakMessage during a
	 * search, spoken and cleared in onStopSpeak, dropped in onStartRecognitionSuccess.
	 */
	private String mMessage = null; // 语音播放消息
	/**
	 * 0 is idle with a still circle, 1 is listening with a rotating circle, 2 is searching with
	 * the mic hidden.
	 */
	private int mState = 0; // 当前状态
	/**
	 * Flat array of alternating strings: each even index is a topic and the next odd index its
	 * question.
	 */
	private String[] mQuestions = null; // 提问问题数组
	/**
	 * Index of the current pair, not of the array; the array position is mIndex * 2.
	 */
	private int mIndex = 0; // 当前提问

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(this.getApplication(), "layout", "rsvp_activity_recognition"));

		// initView must run first, because initData writes to mTopicTv and mQuestionTv and adds
		// the welcome row through mRSVPAdapter and mListView.
		initView();
		initData();
	}

	private void initData() {
		// 获取提示问题字符串
		mQuestions = getResources().getStringArray(MResource.getIdByName(this.getApplication(), "array", "topic_question_array"));
		// With fewer than two strings there is no full pair, so the layout's default texts stay.
		if (mQuestions.length > 1) {
			mTopicTv.setText(mQuestions[0]);
			mQuestionTv.setText(mQuestions[1]);
		}

		mData = new ArrayList<RSVPData>(); // 实例化列表数据
		// The welcome line is stored as an answer row (question false).
		AddListData(getString(MResource.getIdByName(this.getApplication(), "string", "rsvp_welcome")), false);

		// 语音识别
		mSpeechTreat = new SpeechTreat(this, this);

		// 每5秒更新问题
		mTimeThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The loop only ends when the sleep is interrupted, which onDestroy does.
				while (true) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					// Goes through mHandler so the TextViews are changed on the main thread rather
					// than on this thread.
					mHandler.sendEmptyMessage(UPDATE_TOPIC);
				}
			}
		});
		mTimeThread.start();
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// 初始化控件
		mBackImg = (ImageView) findViewById(MResource.getIdByName(this.getApplication(), "id", "rsvp_btn_back")); // 退出键
		mViewPager = (ViewPager) findViewById(MResource.getIdByName(this.getApplication(), "id", "rsvp_view_pager"));

		mMicImg = (ImageView) findViewById(MResource.getIdByName(this.getApplication(), "id", "rsvp_img_mic")); // 麦克图标
		mCircuImg = (ImageView) findViewById(MResource.getIdByName(this.getApplication(), "id", "rsvp_img_circu")); // 动画圆
		// Pages are inflated without a parent; MyPageAdapter attaches them to the pager when it
		// instantiates each one.
		View mainLayout = inflater.inflate(MResource.getIdByName(this.getApplication(), "layout", "rsvp_viewpager_main"), null, false);
		mTopicTv = (TextView) mainLayout.findViewById(MResource.getIdByName(this.getApplication(), "id", "rsvp_main_topic"));
		mQuestionTv = (TextView) mainLayout.findViewById(MResource.getIdByName(this.getApplication(), "id", "rsvp_main_question"));

		mListLayout = inflater.inflate(MResource.getIdByName(this.getApplication(), "layout", "rsvp_viewpager_list"), null, false);
		mListView = (ListView) mListLayout.findViewById(MResource.getIdByName(this.getApplication(), "id", "rsvp_list_qa"));

		mPageViews = new ArrayList<View>();
		mPageViews.add(mainLayout);
		mPageViews.add(mListLayout);
		mViewPager.setAdapter(new MyPageAdapter());

		// Both buttons share one listener, which tells them apart by reference.
		mBackImg.setOnClickListener(mClickListener);
		mMicImg.setOnClickListener(mClickListener);

		mRSVPAdapter = new RSVPAdapter(this); // 实例化应答列表
		mListView.setAdapter(mRSVPAdapter);
	}

	@Override
	protected void onResume() { // 在Activity或Service启动后默认调用
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() { // onDestroy Activity销毁时调用
		// Stops both background threads before the speech engine is released.
		if (mTaskThread != null && mTaskThread.isAlive()) {
			mTaskThread.interrupt();
		}
		if (mTimeThread != null && mTimeThread.isAlive()) {
			mTimeThread.interrupt();
		}
		mQuestions = null;
		mData.clear();
		mSpeechTreat.onDestroy();

		super.onDestroy();
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_TOPIC:
				update_Topic();
				break;
			}
		}
	};

	/** 按钮监听 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == mBackImg) { // 退出键
				finish();
			} else if (view == mMicImg) { // 麦克图标
				// The first tap starts recognition; mIsStarting stays true until onStopSpeak
				// clears it after speech outside a search.
				if (mIsStarting == false) { // 未启动语音识别
					mIsStarting = true; // 已启动
					mSpeechTreat.startVoiceRecognition(); // 开始
				}
				// 已启动，点击麦克，调整操作
				else {
					// Tapping while listening stops capture and switches to state 2, hiding the
					// mic.
					if (mIsLintening) {
						mIsLintening = false;
						mSpeechTreat.stopListening();
						chagedState(2);
					} else {
						// While a reply is spoken outside a search, a tap cuts the speech short
						// and starts a new recognition.
						if (mIsSearching == false && mIsTalking) {
							mSpeechTreat.stopSpeaker();
							mIsStarting = true; // 已启动
							mSpeechTreat.startVoiceRecognition(); // 开始
						}
					}
				}
			}
		}
	};

	/** 语音播放消息 */
	private void speakMessage(String message) {
		// During a search the waiting prompt is playing, so the text is parked instead of
		// interrupting it; onStopSpeak plays it later.
		if (mIsSearching) {
			mMessage = message;
		} else {
			mIsTalking = true; // 语音播放中
			mSpeechTreat.startSpeaker(message); // 朗读查询结果
		}
	}

	/** 转换UI状态 */
	private void chagedState(int state) {
		// Besides the mic and circle, every state change also shows the answer list page.
		mState = state;
		if (mState == 0) {
			mMicImg.setVisibility(View.VISIBLE);
			mCircuImg.setImageResource(MResource.getIdByName(this.getApplication(), "drawable", "ic_rsvp_circu")); // 蓝色圆
			mCircuImg.clearAnimation(); // 去掉动画
		} else if (mState == 1) {
			mMicImg.setVisibility(View.VISIBLE);
			mCircuImg.setImageResource(MResource.getIdByName(this.getApplication(), "drawable", "ic_rsvp_rotate")); // 旋转半圆
			startAnim();
		} else if (mState == 2) {
			mMicImg.setVisibility(View.GONE);
		}
		mViewPager.setCurrentItem(1);
	}

	/** 设置动画效果 */
	private void startAnim() {
		// 设置旋转动画效果
		LinearInterpolator lin = new LinearInterpolator();
		// Pivots at the image center; with 1000 ms per turn and repeat -1 it spins until state 0
		// clears it.
		Animation am = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		am.setDuration(1000); // 执行时间
		am.setRepeatCount(-1); // 重复次数
		am.setRepeatCount(-1);
		am.setInterpolator(lin);
		mCircuImg.startAnimation(am);
	}

	/** 添加列表数据 */
	private void AddListData(String message, boolean question) {
		RSVPData data = new RSVPData();
		data.setIsQuestion(question);
		data.setText(message);

		mData.add(data);
		// Passing the same list again still triggers notifyDataSetChanged, so the new row appears.
		mRSVPAdapter.setList(mData);
		// 设置默认选择项
		mListView.smoothScrollToPosition(mListView.getCount() - 1);
	}

	@Override
	public void onStartRecognitionSuccess() { // 开始语音识别
		// Resets the per-turn flags at each recognition start and drops any pending mMessage.
		mIsLintening = false;
		mIsTalking = false;
		mIsSearching = false;
		mMessage = null;
	}

	@Override
	public void onSpeechStart() {
		mIsLintening = true; // 语音中
		chagedState(1);
	}

	@Override
	public void onSpeechEnd() { // 语音识别完成
		mIsLintening = false;
	}

	@Override
	public void onRecognition(String text, Boolean bFinals) {
		// Partial results (bFinals false) are ignored; only final non-null text starts a query.
		if (bFinals && text != null) {
			AddListData("“" + text + "”", true);

			// The prompt is spoken before mIsSearching becomes true, so it plays at once instead
			// of being parked.
			String message = getString(MResource.getIdByName(this.getApplication(), "string", "rsvp_query_waiting"));
			speakMessage(message);

			mIsSearching = true; // 检索中
			chagedState(2);
			// A new thread per query, with this activity as the callback target.
			QueryTask task = new QueryTask(RSVPRecognitionActivity.this, text, this); // 查询任务
			mTaskThread = new Thread(task);
			mTaskThread.start();
		}
	}

	@Override
	public void onUserCanceled() { // 用户取消语音识别
		// Clearing mIsSearching first makes speakMessage speak the notice directly; the UI returns
		// to idle.
		mIsLintening = false;
		mIsSearching = false;
		String message = getString(MResource.getIdByName(this.getApplication(), "string", "rsvp_recognition_no_data"));
		speakMessage(message);
		chagedState(0);
	}

	@Override
	public void onRecognitionError(int errCode) {// 语音识别错误
		mIsLintening = false;
		mIsSearching = false;
		String message = getString(MResource.getIdByName(this.getApplication(), "string", "rsvp_recognition_error"));
		speakMessage(message);
		chagedState(0);
	}

	@Override
	public void onVolumeChanged(int volume) {
	}

	@Override
	public void onStartSpeak() {
	}

	@Override
	public void onStopSpeak() { // 结束语音播放
		// Example: the result arrived while the prompt played, so mMessage is set; now the prompt
		// ends and the result is spoken, listed and the UI reset. If the query is still running,
		// mMessage is null and only the flag is cleared, so the later onResult speaks directly.
		if (mIsSearching) { // 检索中
			mIsSearching = false;
			if (mMessage != null) { // 等待提示播放完毕，播放已收到的查询结果
				mIsTalking = true;
				mSpeechTreat.startSpeaker(mMessage); // 朗读查询结果
				chagedState(0);
				AddListData(mMessage, false);
				mMessage = null;
			}
		} else {// 无查询
			mIsTalking = false; // 语音播放完成
			mIsStarting = false;
		}
	}

	@Override
	public void onResult(final String result) { // 查询结果
		// Posted to the UI thread so the flags and views are only touched there.
		runOnUiThread(new Runnable() {
			public void run() {
				speakMessage(result);
				// If still searching, the result was parked and onStopSpeak adds it to the list;
				// otherwise it was spoken directly, so it is listed and the UI reset here.
				if (mIsSearching == false) {
					AddListData(result, false);
					chagedState(0);
				}
			}
		});

	}

	@Override
	public void onQueryError(int errorCode) {
		runOnUiThread(new Runnable() {
			public void run() {
				String message = getString(MResource.getIdByName(RSVPRecognitionActivity.this.getApplication(), "string", "rsvp_query_error"));
				speakMessage(message);
				if (mIsSearching == false) {
					chagedState(0);
					AddListData(message, false);
				}
			}
		});
	}

	// 轮换显示提示问题
	private void update_Topic() {
		if (mQuestions == null || mQuestions.length <= 1)
			return;

		// Example: 6 strings give 3 pairs; mIndex goes 0, 1, 2, 0, showing strings 2/3, 4/5, then
		// 0/1. A trailing unpaired string is never shown.
		int total = mQuestions.length / 2;
		mIndex = ((mIndex + 1 + total) % total);
		mTopicTv.setText(mQuestions[mIndex * 2]);
		mQuestionTv.setText(mQuestions[mIndex * 2 + 1]);
	}

	/**
	 * Serves the fixed mPageViews list, with each page View acting as its own key object.
	 */
	class MyPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = mPageViews.get(position);
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			if (getCount() > position)
				((ViewPager) container).removeView(mPageViews.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every page as changed, so a data-set change rebuilds all pages.
			return POSITION_NONE;
		}
	}
}
