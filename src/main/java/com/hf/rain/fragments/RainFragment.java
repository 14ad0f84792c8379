/*
 * Shows a rain forecast for one location and keeps it counting down on screen. GetDataTask runs
 * query off the main thread, which stores seconds-to-rain in resultTime and the unit count in
 * timeValue; onPostExecute then passes resultTime to getInfomation, which picks texts, background
 * and dial mode. Three clocks then drive the screen through the handler: a Timer posting what 1
 * once per unit to count timeValue down and refetch at zero, a CircleThread posting what 0 each
 * second to advance the dial, and the run Runnable for a short count-down effect on the number. A
 * pull-down refetches, and onDestroy stops the thread and the timer.
 */
package com.hf.rain.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hf.rain.R;
import com.hf.rain.activity.FifteenActivity;
import com.hf.rain.activity.MapActivity;
import com.hf.rain.data.Point;
import com.hf.rain.manager.RainManager;
import com.hf.rain.utils.LogUtil;
import com.hf.rain.views.CircularProgressBar;
import com.hf.rain.views.MyDialog;
import com.hf.rain.views.PullToRefreshBase;
import com.hf.rain.views.PullToRefreshScrollView;
import com.scene.net.Net;

import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个Fragment
 */
public class RainFragment extends Fragment implements View.OnClickListener {

	private CircularProgressBar mCircularProgressBar;

	private TextView tvNickName = null;
	private TextView tvRainWarning = null;
	private TextView tvTime = null;
	private TextView tvTimeDes = null;
	private TextView tvRainResult = null;
	/**
	 * Seconds until rain as returned by the service; -2 means nothing is loaded yet, which makes
	 * showView open the loading dialog. getInfomation reads -1 as no rain and 0 as raining now.
	 */
	private long resultTime = -2;
	private String caiyunData = "";
	/**
	 * Headline number in the current unit (minutes, hours or days); the count-down effect in run
	 * ends on this value.
	 */
	private long tempTime = 0;
	/**
	 * Phrase pools picked at random by getInfomation: result_1 up to a day, result_2 up to two
	 * days, result_3 up to a week, result_4 up to fifteen days, result_5 for no rain and result_6
	 * for rain now.
	 */
	private int[] result_1 = { R.string.result_1_1, R.string.result_1_2,
			R.string.result_1_3, R.string.result_1_4, R.string.result_1_5,
			R.string.result_1_6 };
	private int[] result_2 = { R.string.result_2_1, R.string.result_2_2,
			R.string.result_2_3, R.string.result_2_4 };
	private int[] result_3 = { R.string.result_3_1, R.string.result_3_2 };
	private int[] result_4 = { R.string.result_4_1, R.string.result_4_2 };
	private int[] result_5 = { R.string.result_5_1 };
	private int[] result_6 = { R.string.result_6_1, R.string.result_6_2,
			R.string.result_6_3, R.string.result_6_4 };
	private CircleThread thread = null;
	private long aniValue = 0;
	private RelativeLayout reView = null;
	/**
	 * Start offset for the count-down effect: the number starts this far above tempTime and falls
	 * to it.
	 */
	private long addedValue = 20;
	private LinearLayout llAddress = null;
	private TextView tvAddress = null;

	/**
	 * Span of the dial in seconds when rain is under an hour away; setProgress and CircleThread
	 * both divide by it.
	 */
	private float circleTime = 3600.0f;
	/**
	 * Whole units left before rain; the what 1 handler shows and lowers it and refetches once it
	 * reaches zero.
	 */
	private long timeValue = 0;
	private TimerTask task = null;
	private Timer timer = null;
	private Point mPoint;
	private PullToRefreshScrollView mPullScrollView;
	private long clickTime;
	private MyDialog mDialog = null;
	private ObjectAnimator mProgressBarAnimator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mPullScrollView = new PullToRefreshScrollView(getActivity());
		mPullScrollView.setOnRefreshListener(pullScrollViewListener);
		// The dialog must exist before initWidget, because initWidget calls showView, which shows
		// it while resultTime is still -2.
		initMyDialog();
		initWidget();
		return mPullScrollView;
	}

	private void initMyDialog() {
		mDialog = new MyDialog(getActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so the loading dialog stays up until onPostExecute dismisses it.
		mDialog.setCancelable(false);
	}

	private void showMyDialog() {
		if (mDialog != null) {
			mDialog.show();
		}
	}

	private void cancelMyDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * 初始化所有的view组件
	 */
	private void initWidget() {
		tvNickName = (TextView) mPullScrollView.findViewById(R.id.tvNickName);
		tvRainWarning = (TextView) mPullScrollView
				.findViewById(R.id.tvRainWarning);
		tvTime = (TextView) mPullScrollView.findViewById(R.id.tvTime);
		tvTimeDes = (TextView) mPullScrollView.findViewById(R.id.tvTimeDes);
		tvRainResult = (TextView) mPullScrollView
				.findViewById(R.id.tvRainResult);
		reView = (RelativeLayout) mPullScrollView.findViewById(R.id.reView);
		reView.setBackgroundResource(R.drawable.bg1);
		llAddress = (LinearLayout) mPullScrollView
				.findViewById(R.id.address_layout);
		llAddress.setOnClickListener(this);
		tvAddress = (TextView) mPullScrollView.findViewById(R.id.address);
		mCircularProgressBar = (CircularProgressBar) mPullScrollView
				.findViewById(R.id.circular_bar);
		mCircularProgressBar.setOnClickListener(this);

		// The fragment must be created with an arguments bundle holding lat, lng, city_id, address
		// and name; without a bundle this line throws.
		Bundle bundle = getArguments();
		mPoint = new Point(bundle.getDouble("lat"), bundle.getDouble("lng"));
		mPoint.lat = bundle.getDouble("lat");
		mPoint.lng = bundle.getDouble("lng");
		mPoint.id = bundle.getString("city_id");
		mPoint.address = bundle.getString("address");
		mPoint.nickName = bundle.getString("name");

		showView(mPoint);

		new GetDataTask().execute();
	}

	private void showView(Point point) {
		if (point != null) {
			tvAddress.setText(point.address);
			tvNickName.setText(point.nickName);
		}
		if (resultTime == -2) {
			showMyDialog();
		}
	}

	/**
	 * 查询
	 * 
	 * @return 是否成功解析返回数据
	 */
	private boolean query() {
		// Runs on the AsyncTask background thread. Success means the reply parsed as JSON, even if
		// neither key is present; a missing time2 leaves resultTime at its previous value, -2
		// before any data.
		boolean isSucess = false;

		if (mPoint != null) {
			String url = RainManager.getSecretUrl(mPoint.lng, mPoint.lat);
			String result = (String) Net.getSync(url, null);
			if (result != null) {
				LogUtil.log("result =====", result);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					if (jsonObject != null) {
						if (!jsonObject.isNull("time2")) {
							resultTime = jsonObject.getLong("time2");// 有效时间
							changeTime(resultTime);
						}
						if (!jsonObject.isNull("summary")) {
							caiyunData = jsonObject.getString("summary");
							// An empty summary is replaced by one of the six result_1 phrases at
							// random, so the minutes view always has text.
							if (caiyunData.equals("")) {
								int[] result_1 = { R.string.result_1_1,
										R.string.result_1_2,
										R.string.result_1_3,
										R.string.result_1_4,
										R.string.result_1_5,
										R.string.result_1_6 };
								Random random = new Random();
								caiyunData = mPullScrollView.getResources().getString(result_1[random
										.nextInt(result_1.length)]);
							}
						}
					}
					isSucess = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return isSucess;
	}

	/**
	 * Converts seconds into a whole count of the unit getInfomation will show, rounding down: 150
	 * s gives 2 minutes, 5400 s gives 1 hour. Over fifteen days timeValue is left unchanged. A
	 * result of 0, such as from 59 s, makes acounter wait one unit and the handler refetch on that
	 * first tick.
	 */
	private void changeTime(long time) {
		if (time < 3600) {
			timeValue = (time / 60);
		} else if (time <= 48 * 3600) {
			timeValue = (time / 3600);
		} else if (time <= 15 * 24 * 3600) {
			timeValue = (time / (24 * 3600));
		}
	}

	private void setLastUpdateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		mPullScrollView.setLastUpdatedLabel(sdf.format(System
				.currentTimeMillis()));
	}

	/**
	 * Positive values split into minutes (under an hour), hours (up to 48 h) and days (up to 15
	 * days), each starting the unit timer and the count-down effect; longer waits show no rain. -1
	 * also shows no rain and 0 shows rain now on the second background. Other negative values,
	 * like the initial -2, change only the text size.
	 */
	private void getInfomation(long time) {
		Random random = new Random();
		if (time > 0) {
			reView.setBackgroundResource(R.drawable.bg1);
			tvRainWarning.setText(getActivity().getResources().getString(
					R.string.rain_yes_des));
			tvRainResult.setVisibility(View.VISIBLE);
			tvTimeDes.setVisibility(View.VISIBLE);
			if (time < 3600) {
				// Example: 600 s gives 10 minutes, the service summary as the phrase and a 60 s
				// timer.
				tempTime = (time / 60);
				tvTime.setText(String.valueOf(time / 60));
				tvTimeDes.setText(getActivity().getResources().getString(
						R.string.unit_minute));
				tvRainResult.setText(caiyunData);
				acounter(60);
				startTimer();

			} else if (time <= 48 * 3600) {
				tempTime = (time / 3600);
				tvTime.setText(String.valueOf(time / 3600));
				tvTimeDes.setText(getActivity().getResources().getString(
						R.string.unit_hour));
				if (time <= 24 * 3600) {
					tvRainResult.setText(result_1[random.nextInt(result_1.length)]);
				} else {
					tvRainResult.setText(result_2[random.nextInt(result_2.length)]);
				}
				acounter(3600);
				startTimer();

			} else if (time <= 15 * 24 * 3600) {
				tempTime = (time / (24 * 3600));
				tvTime.setText(String.valueOf(time / (24 * 3600)));
				tvTimeDes.setText(getActivity().getResources().getString(
						R.string.unit_day));

				if (time <= 7 * 24 * 3600) {
					tvRainResult.setText(result_3[random.nextInt(result_3.length)]);
				} else {
					tvRainResult.setText(result_4[random.nextInt(result_4.length)]);
				}
				acounter(24 * 3600);
				startTimer();

			} else {
				// Over fifteen days shows no rain, yet still falls through to start a CircleThread
				// below, which then adds nothing per tick.
				tvRainWarning.setText(getActivity().getResources().getString(
						R.string.rain_no_des));
				tvTime.setText(getActivity().getResources().getString(
						R.string.hava_not)
						+ "\n"
						+ getActivity().getResources()
								.getString(R.string.rainning));
				tvTimeDes.setVisibility(View.GONE);
				tvRainResult.setText(result_5[random.nextInt(result_5.length)]);
				setProgress(-1);
			}
			// A fresh CircleThread is started. Any earlier thread is cancelled so two threads never
			// feed the bar.
			if (thread != null) {
				thread.cancel();
				thread = null;
			}
			thread = new CircleThread(time);
			thread.start();
		} else if (time == -1) {
			reView.setBackgroundResource(R.drawable.bg1);
			tvRainWarning.setText(getActivity().getResources().getString(
					R.string.rain_no_des));
			tvTime.setText(getActivity().getResources().getString(
					R.string.hava_not)
					+ "\n"
					+ getActivity().getResources()
							.getString(R.string.rainning));
			tvTimeDes.setVisibility(View.GONE);
			tvRainResult.setText(result_5[random.nextInt(result_5.length)]);
			setProgress(-1);
		} else if (time == 0) {
			reView.setBackgroundResource(R.drawable.bg2);
			tvRainWarning.setText(getActivity().getResources().getString(
					R.string.is_rainning_des));
			tvTime.setText(getActivity().getResources()
					.getString(R.string.yuyi)
					+ "\n"
					+ getActivity().getResources().getString(R.string.zhixia));
			tvTimeDes.setVisibility(View.GONE);
			tvRainResult.setText(result_6[random.nextInt(result_6.length)]);
			setProgress(-2);
		}

		// Sizes the number by its text length: one character 100, two characters 90, any other
		// length 50.
		if (!(tvTime.getText().toString().length() >= 1 && tvTime.getText()
				.toString().length() <= 2)) {
			tvTime.setTextSize(50);
		} else if (tvTime.getText().toString().length() == 1) {
			tvTime.setTextSize(100);
		} else {
			tvTime.setTextSize(90);
		}
	}

	/**
	 * unitSeconds is the unit length in seconds, so the timer fires once per displayed unit and the
	 * handler lowers timeValue by one each time. The first tick runs at once (delay 0), unless
	 * timeValue is already 0 (rain under a minute away): then it waits one unit before fetching
	 * again. Any earlier timer is cancelled first so only one ticks.
	 */
	private void acounter(long unitSeconds) {
		if (timer != null) {
			timer.cancel();
		}
		task = new TimerTask() {

			@Override
			public void run() {
				// The TimerTask runs on the Timer's own thread, so it only posts what 1; the
				// handler does the view work.
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		};
		timer = new Timer();
		timer.schedule(task, timeValue > 0 ? 0 : 1000 * unitSeconds, 1000 * unitSeconds);

	}

	/**
	 * -1 and -2 are the no-rain and rain-now modes from getInfomation: -1 empties the dial, -2
	 * sets it to -1 with the highlight colour. A non-negative value is elapsed progress from
	 * CircleThread and reaches the bar negated.
	 */
	private void setProgress(float progress) {
		if (mCircularProgressBar != null) {
			if (progress == -1) {
				mCircularProgressBar.setProgress(0);
			} else if (progress == -2) {
				mCircularProgressBar.setProgress(-1);
				mCircularProgressBar.setProgressBackgroundColor(0xFF03CCEF);
			} else if (progress >= 0) {
				// Under an hour the dial starts at the share of the hour already gone plus elapsed
				// progress. Example: resultTime 600 starts at 3000/3600 ≈ 0.833; after 600
				// one-second ticks progress is ≈ 0.167, the sum reaches 1 and the colour switches
				// as the predicted time passes.
				if (resultTime < 3600) {
					// Stops the previous one-second animation so two animators never drive the bar
					// at once.
					if (mProgressBarAnimator != null) {
						mProgressBarAnimator.cancel();
					}
					animate(mCircularProgressBar, null,
							-((circleTime - resultTime) / circleTime + progress), 1000);
					if ((circleTime - resultTime) / circleTime + progress >= 1f) {
						mCircularProgressBar
								.setProgressBackgroundColor(0xFF03CCEF);
					}
				} else {
					// Longer waits set the bar directly; CircleThread adds 1/time per second here,
					// so progress reaches 1 after time seconds.
					mCircularProgressBar.setProgress(-progress);
					if (progress >= 1f) {
						mCircularProgressBar
								.setProgressBackgroundColor(0xFF03CCEF);
					}
				}

			}
		}
	}

	private void animate(final CircularProgressBar progressBar,
			final Animator.AnimatorListener listener, final float progress,
			final int duration) {
		// Targets the bar's progress property. The end listener pins the bar to the exact target,
		// and the update listener copies each frame's value into the bar; the optional listener is
		// added after the built-in one.
		mProgressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress",
				progress);
		mProgressBarAnimator.setDuration(duration);

		mProgressBarAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(final Animator animation) {
			}

			@Override
			public void onAnimationEnd(final Animator animation) {
				progressBar.setProgress(progress);
			}

			@Override
			public void onAnimationRepeat(final Animator animation) {
			}

			@Override
			public void onAnimationStart(final Animator animation) {
			}
		});
		if (listener != null) {
			mProgressBarAnimator.addListener(listener);
		}
		mProgressBarAnimator.reverse();
		mProgressBarAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(final ValueAnimator animation) {
						progressBar.setProgress((Float) animation
								.getAnimatedValue());
					}
				});
		progressBar.setMarkerProgress(0f);
		mProgressBarAnimator.start();
	}

	/**
	 * One frame of the count-down effect, repeated every 50 ms while aniValue is above tempTime.
	 * Values of 15 or more fall by 1 and smaller ones by 3, and once aniValue drops to tempTime
	 * minus a tenth of it the text shows tempTime instead. Example: tempTime 5 starts at 25, falls
	 * by 1 to 14, then shows 11, 8 and 5, where it stops.
	 */
	private Runnable run = new Runnable() {

		@Override
		public void run() {
			if (aniValue >= 15) {
				aniValue--;
			} else if (aniValue >= 48) {
				aniValue -= 2;
			} else {
				aniValue -= 3;
			}

			if (aniValue > tempTime - (tempTime / 10)) {
				tvTime.setText(String.valueOf(aniValue));
			} else {
				tvTime.setText(String.valueOf(tempTime));
			}

			if (aniValue > tempTime) {
				handler.postDelayed(run, 50);
			}
		}
	};

	private void startTimer() {
		aniValue = tempTime + addedValue;
		// Removing pending posts first keeps only one chain of frames running.
		handler.removeCallbacks(run);
		handler.postDelayed(run, 50);
	}

	/**
	 * Background ticker for the dial: each second it adds one step to progress and posts it as
	 * what 0. Under an hour the step is 1/3600; up to fifteen days it is 1/time; longer waits add
	 * nothing. cancel clears the volatile flag, which is checked after each sleep, so the thread
	 * ends at most about a second later.
	 */
	private class CircleThread extends Thread {
		private long time;
		private volatile boolean flag = true;
		private float progress = 0;
		private static final int S = 1;

		public CircleThread(long time) {
			this.time = time;
		}

		@Override
		public void run() {
			super.run();

			while (true) {
				try {
					Thread.sleep(S * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!flag) {
					return;
				}
				float unit = 0;
				if (time > 0) {
					if (time < 3600) {
						unit = 1.0f / circleTime;
					} else if (time <= 48 * 3600) {
						unit = 1.0f / time;
					} else if (time <= 15 * 24 * 3600) {
						unit = 1.0f / time; // 15天
					}
					progress += unit;
				} else if (time == 0) {
					progress = -2;
				} else if (time < 0) {
					progress = -1;
				}
				Message message = new Message();
				message.what = 0;
				message.obj = progress;
				handler.sendMessage(message);
			}
		}

		public void cancel() {
			flag = false;
		}
	}

	/**
	 * what 0 carries CircleThread progress; what 1 is the Timer's unit tick. Both clocks reach
	 * views only through here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				float progress = (Float) msg.obj;
				LogUtil.log("CircleThread", "progress = " + progress);
				setProgress(progress);

				// Once the dial is full the progress thread is stopped and released.
				if (progress >= 1.0f && thread != null) {
					thread.cancel();
					thread = null;
				}

				break;
			case 1:
				LogUtil.log("timeValue======" + timeValue);
				// Zero units left means the predicted time has come: both clocks stop and a fresh
				// fetch restarts them through onPostExecute.
				if (timeValue <= 0) {
					if (thread != null) {
						thread.cancel();
						thread = null;
					}
					if (timer != null) {
						timer.cancel();
					}
					new GetDataTask().execute();
					return;
				}
				// Shows the current count, then lowers it. Example: 600 s gives 10; ticks at 0,
				// 60, … 540 s show 10 down to 1, and the tick at 600 s refetches.
				tvTime.setText(String.valueOf(timeValue--));
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		// The address row opens the map, passing coordinates when a point is set; the dial opens
		// FifteenActivity only when a city id is known.
		switch (v.getId()) {
		case R.id.address_layout:
			Intent i = new Intent(getActivity(), MapActivity.class);
			if (mPoint != null) {
				i.putExtra("lat", mPoint.lat);
				i.putExtra("lng", mPoint.lng);
			}
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.in_righttoleft,
					R.anim.out_lefttorright);
			break;
		case R.id.circular_bar:
			if (mPoint != null && mPoint.id != null) {
				Intent iBar = new Intent(getActivity(), FifteenActivity.class);
				iBar.putExtra("city_id", mPoint.id);
				startActivity(iBar);
				getActivity().overridePendingTransition(R.anim.in_downtoup,
						R.anim.out_downtoup);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Runs query off the main thread and applies the stored fields on the main thread; the result
	 * passed along is always null.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			query();

			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// Ends the pull-down spinner and stamps the update time even when the fetch failed.
			if (mPullScrollView != null) {
				mPullScrollView.onPullDownRefreshComplete();
				setLastUpdateTime();
			}
			// Skipped once the fragment has no activity, since getInfomation reads resources
			// through it. The dial colour is reset to white first; getInfomation may recolour it
			// for rain now.
			if (getActivity() != null) {
				mCircularProgressBar.setProgressBackgroundColor(getActivity()
						.getResources().getColor(R.color.white));
				getInfomation(resultTime);
				cancelMyDialog();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The progress thread and the countdown timer end with the fragment.
		if (thread != null) {
			thread.cancel();
			thread = null;
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	private PullToRefreshBase.OnRefreshListener<View> pullScrollViewListener = new PullToRefreshBase.OnRefreshListener<View>() {

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<View> refreshView) {

		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<View> refreshView) {
			// Pull-down refetches; pull-up does nothing.
			new GetDataTask().execute();
		}

	};
}
