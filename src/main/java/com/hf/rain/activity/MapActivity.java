/*
 * Map screen that plays an animated sequence of radar images over an AMap view. A RadarManager
 * loads a classified image set (rain, thunder or cloud) for a region and size, and reports
 * download progress and the finished list through RadarListener callbacks. onResult starts a
 * RadarThread that loops over the images, decoding one file every 200 ms and posting it to
 * mHandler. The handler runs on the main thread and owns all view updates: it swaps the
 * ground-overlay image, moves the seek bar and time label, and disables the classification buttons
 * while a load is in progress. The play button, the seek bar and the classification buttons drive
 * the thread and the manager. Only one RadarThread is meant to run: the old one is cancelled
 * before a new one starts or a reload begins.
 */
package com.hf.rain.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.hf.rain.R;
import com.hf.rain.data.Radar;
import com.hf.rain.manager.RadarManager;
import com.hf.rain.manager.RadarManager.Classify;
import com.hf.rain.parser.ImageProc;
import com.hf.rain.utils.FastBlur;
import com.hf.rain.utils.LogUtil;
import com.hf.rain.views.MyDialog;

import java.util.List;

public class MapActivity extends BaseActivity implements View.OnClickListener,
        RadarManager.RadarListener, AMap.OnCameraChangeListener, android.widget.SeekBar.OnSeekBarChangeListener {

    private Context mContext = null;
    
    /* 地图显示层 */
    private AMap mAMap;
    private MapView mMapView;

    /**
     * Image width passed to every loadImagesAsyn call.
     */
    private final static int IMAGE_WIDTH = 300;

    /**
     * Centre from the intent extras; -1 marks a missing value, which animationToPoint treats as no
     * position.
     */
    private double mLat;
    private double mLng;
    /**
     * Starts at 0, so the first loadImages call with any zoom from 4 to 20 always triggers a load.
     */
    private int mLevel;
    /**
     * Defaults match the zoom-6 spans in loadImages; a zoom outside 4..20 keeps whatever spans are
     * already set.
     */
    private double mLatSpan = 10;
    private double mLngSpan = 20;

    /* 雷达图加载到后台处理 */
    private RadarManager mRadarManager;

    /* 按钮区 */
    private ImageButton playBtn;
    private TextView rainBtn;
    private TextView thunderBtn;
    private TextView cloudBtn;
    private SeekBar mBar;
    
    /* 播放控制 */
    protected boolean isStop = false;

    /* 雷达图加载提示等待 */
    private MyDialog mDialog = null;

    /**
     * Message codes handled by mHandler; they only need to be distinct.
     */
    private static final int HANDLER_PROGRESS = 0x00000001;
    private static final int HANDLER_LOAD_FINISHED = 0x00000002;
    private static final int HANDLER_SHOW_RADAR = 0x0000000A;
    private static final int HANDLER_ZOOM = 0x0000000B;

    /* 雷达图分类 */
    private Classify mClassify = RadarManager.Classify.RAIN;

    /* 雷达图播放 */
    private RadarThread mRadarThread;

    /**
     * Created with the activity, so it processes messages on the main thread; the radar thread and
     * the manager callbacks reach views only by posting here.
     */
    private BaseHandler mHandler = new BaseHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Download progress arrives boxed as an Integer in obj; the classification buttons
            // stay disabled so no second load can be started mid-download.
            case HANDLER_PROGRESS: {
                rainBtn.setEnabled(false);
                thunderBtn.setEnabled(false);
                cloudBtn.setEnabled(false);

                int progress = (Integer) msg.obj;
                if (mDialog != null) {
                    mDialog.setProgress(progress);
                }
            }   break;
            // Sent for every load result, success or not, so the dialog is closed and the buttons
            // come back even when loading fails. The play icon shows pause because a new playback
            // thread starts right after a successful load.
            case HANDLER_LOAD_FINISHED: {
                cancelMyDialog();
                
                rainBtn.setEnabled(true);
                thunderBtn.setEnabled(true);
                cloudBtn.setEnabled(true);

                if (playBtn != null) {
                    playBtn.setImageResource(R.drawable.pause);
                }

                // The rain legend view is shown only for the rain set. mClassify is already
                // updated in onClick before the load finishes.
                if (mClassify == Classify.RAIN) {
                    findViewById(R.id.index).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.index).setVisibility(View.GONE);
                }
            }   break;
            // arg1 carries the last index (count - 1) as the bar maximum and arg2 the frame's
            // index, so with 10 images the bar runs 0..9; the frame time comes in the data bundle.
            case HANDLER_SHOW_RADAR: {
                if (msg.obj == null) {
                    break;
                }

                Bitmap bmp = (Bitmap) msg.obj;
                String time = msg.getData().getString("time");

                if (bmp != null)
                    showRadar(bmp);

                /* 改变播放进度 */
                changeProgress(time, msg.arg2, msg.arg1);
            }   break;
            // Reloads with the zoom level in arg1 and the current classification; loadImages
            // decides whether anything changed.
            case HANDLER_ZOOM: {
               loadImages(msg.arg1, mClassify); 
            }   break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        mContext = this;
        
        mMapView = (MapView) findViewById(R.id.mapview);
        // MapView must receive the activity lifecycle calls (onCreate here, then onPause, onResume
        // and onDestroy below) for the map to work.
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();

        proc = new ImageProc();
        mAMap.setOnCameraChangeListener(this);

        UiSettings uiSettings = mAMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        

        findViewById(R.id.travel_button).setOnClickListener(this);
        playBtn = (ImageButton) findViewById(R.id.play_btn);
        playBtn.setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);

        rainBtn = (TextView) findViewById(R.id.rain_btn);
        rainBtn.setOnClickListener(this);

        thunderBtn = (TextView) findViewById(R.id.thunder_btn);
        thunderBtn.setOnClickListener(this);

        cloudBtn = (TextView) findViewById(R.id.cloud_btn);
        cloudBtn.setOnClickListener(this);

        mBar = (SeekBar) findViewById(R.id.map_progress);
        mBar.setOnSeekBarChangeListener(this);

        Intent intent = getIntent();
        // A missing extra yields -1, which keeps the camera where it is and adds no marker.
        mLat = intent.getDoubleExtra("lat", -1);
        mLng = intent.getDoubleExtra("lng", -1);
        LogUtil.log("lat = " + mLat + "; lng = " + mLng);

        /* 预加载雷达图 */
        mRadarManager = new RadarManager(getApplicationContext());

        /* 地图初始化显示 */
        animationToPoint(mLat, mLng);
        
        /* 开启子线程 */
        mRadarManager.loadImagesAsyn(Classify.RAIN, 4, 33.2, 105, 42, 64, IMAGE_WIDTH, this);
        
        // Shown right after the initial rain request (level 4, centre 33.2/105, spans 42/64) is
        // issued; progress messages update it until HANDLER_LOAD_FINISHED dismisses it.
        initMyDialog();
    }
    
    /**
     * Builds a fresh dialog and shows it at once. It is called for each new load, and the field
     * then refers to the newest dialog, which is the one cancelMyDialog dismisses.
     */
    private void initMyDialog() {
        mDialog = new MyDialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.show();
    }
    
    private void cancelMyDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Sets the maximum before the progress, so a progress value above the old maximum is not cut
     * off.
     */
    private void changeProgress(String time, int progress, int max) {
        if (mBar != null) {
            mBar.setMax(max);
            mBar.setProgress(progress);
        }

        TextView date = (TextView) findViewById(R.id.map_time);
        date.setText(time);
    }

    private void animationToPoint(double lat, double lng) {
        // Either coordinate equal to the -1 sentinel skips both the camera move and the location
        // marker.
        if (lat == -1 || lng == -1) {
            return;
        }
        LatLng position = new LatLng(lat, lng);
        // Animates to the point at zoom level 9 and marks it with the location icon.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(position, 9);
        mAMap.animateCamera(cu);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location));
        markerOptions.position(position);
        mAMap.addMarker(markerOptions);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Stops the loader and the playback loop, then clears queued messages so no pending frame
        // or progress update reaches views after destruction.
        mRadarManager.onDestory();
        if (mRadarThread != null) {
            mRadarThread.cancel();
            mRadarThread = null;
        }
        cancelMyDialog();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.in_lefttoright, R.anim.out_righttoleft);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.travel_button) {
            Intent intent = new Intent(this, RouteWeatherActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_righttoleft, R.anim.out_lefttorright);

        } else if (id == R.id.play_btn) {
            // The toggle works only once a thread exists and has entered run(); in STATE_NONE, or
            // with no thread, a tap does nothing.
            if (mRadarThread != null
                    && mRadarThread.getCurrentState() == RadarThread.STATE_PLAYING) {
                mRadarThread.pause();
                playBtn.setImageResource(R.drawable.play);

            } else if (mRadarThread != null
                    && mRadarThread.getCurrentState() == RadarThread.STATE_PAUSE) {
                mRadarThread.play();
                playBtn.setImageResource(R.drawable.pause);
            }

        } else if (id == R.id.close_btn) {
            finish();
            overridePendingTransition(R.anim.in_lefttoright, R.anim.out_righttoleft);

        } else if (id == R.id.rain_btn) {
            /* 改变图片 */
            if (mClassify != Classify.RAIN) {
                // A reload runs only when the classification changes, so tapping the active type
                // just refreshes the highlight. These reloads use level 1 with the same centre and
                // spans as the first load.
                initMyDialog();
                mRadarManager.loadImagesAsyn(Classify.RAIN, 1, 33.2, 105, 42, 64, IMAGE_WIDTH, this);
            }
            
            changeClassifyBg(rainBtn, R.drawable.rain_hl);
            
            /* 改变分类，同时判断下一次是否重新加载图片 */
            mClassify = Classify.RAIN;

        } else if (id == R.id.thunder_btn) {
            if (mClassify != Classify.THUMDER) {
                initMyDialog();
                mRadarManager.loadImagesAsyn(Classify.THUMDER, 1, 33.2, 105, 42, 64, IMAGE_WIDTH, this);
            }
            
            changeClassifyBg(thunderBtn, R.drawable.thunder_hl);
            mClassify = Classify.THUMDER;

        } else if (id == R.id.cloud_btn) {
            if (mClassify != Classify.CLOUD) {
                initMyDialog();
                mRadarManager.loadImagesAsyn(Classify.CLOUD, 1, 33.2, 105, 42, 64, IMAGE_WIDTH, this);
            }
            
            changeClassifyBg(cloudBtn, R.drawable.cloud_hl);
            mClassify = Classify.CLOUD;
        }
    }

    /**
     * Resets all three buttons to their normal backgrounds and then highlights only the chosen
     * one, so exactly one looks selected.
     */
    private void changeClassifyBg(View view, int resid) {
        isStop = false;
        
        rainBtn.setBackgroundResource(R.drawable.rain_nm);
        thunderBtn.setBackgroundResource(R.drawable.thunder_nm);
        cloudBtn.setBackgroundResource(R.drawable.cloud_nm);
        view.setBackgroundResource(resid);
    }

    ImageView view;
    private GroundOverlay mOverlay;

    /**
     * 地图添加信息，显示雷达图
     * @param bitmap
     */
    private void showRadar(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        
        BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(bitmap);

        // The first frame creates the overlay; later frames only swap its image, so the overlay is
        // added once.
        if (mOverlay == null) {
            // Bounds are 12.2..54.2 latitude and 73..137 longitude, i.e. 33.2 ± 21 and 105 ± 32,
            // matching the centre and the 42/64 spans of the initial request.
            LatLngBounds bounds = new LatLngBounds.Builder()
            .include(new LatLng(33.2 - 21, 73))
            .include(new LatLng(54.2, 137))
            .build();
            mOverlay = mAMap.addGroundOverlay(new GroundOverlayOptions()
            .anchor(0.5f, 0.5f).positionFromBounds(bounds)
            .image(image).transparency(0.2f));

        } else {
            mOverlay.setImage(image);
        }
        
        // Requests a redraw so the swapped image shows at once.
        mAMap.runOnDrawFrame();
    }

    private ImageProc proc;

    @SuppressWarnings("unused")
    private Bitmap imgSmooth(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] src = new int[w*h];
        int[] dst = new int[w*h];
        bmp.getPixels(src, 0, w, 0, 0, w, h);
        proc.smooth(src, src, w, h, 3, 3, 0, 0);
        Bitmap bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.setPixels(src, 0, w, 0, 0, w, h);
        bmp.recycle();
        return bitmap;
    }

    private Bitmap blur(Bitmap bkg, ImageView preView, float radius) {
        if (bkg == null)
            return null;

        RenderScript rs = RenderScript.create(this);

        Allocation  overlayAlloc = Allocation.createFromBitmap(rs, bkg);

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, overlayAlloc.getElement());
        theIntrinsic.setInput(overlayAlloc);
        theIntrinsic.setRadius(radius);
        theIntrinsic.forEach(overlayAlloc);
        overlayAlloc.copyTo(bkg);

        rs.destroy();
        return bkg;
    }

    private Bitmap blur(Bitmap bkg) {
        return FastBlur.blurImageAmeliorate(bkg);
    }

    /**
     * Called by RadarManager when a load ends; HANDLER_LOAD_FINISHED is posted first so the UI
     * recovers whatever the result.
     */
    @Override
    public void onResult(int result, List<Radar> images, Bundle data) {
        mHandler.sendEmptyMessage(HANDLER_LOAD_FINISHED);

        if (result == RESULT_SUCCESSED) {
            LogUtil.log("images list size = " + images.size());
            // The previous playback loop is cancelled before the new list starts, so two threads
            // never post frames at once.
            if (mRadarThread != null) {
                mRadarThread.cancel();
                mRadarThread = null;
            }

            /* 播放雷达图 */
            mRadarThread = new RadarThread(images, data);
            mRadarThread.start();
        }
    }

    /**
     * Playback loop over the loaded frames. state and isTracking are volatile because the UI
     * thread changes them while run() reads them; state moves NONE → PLAYING on start, PLAYING ↔
     * PAUSE through the play button, and any state → CANCEL to end the loop for good.
     */
    private class RadarThread extends Thread {

        private List<Radar> images;

        private int count;
        private int index;

        private Bundle data;

        static final int STATE_NONE = 0;
        static final int STATE_PLAYING = 1;
        static final int STATE_PAUSE = 2;
        static final int STATE_CANCEL = 3;

        private volatile int state;

        /* 是否正对进度条进行操作 */
        private volatile boolean isTracking = false;

        /**
         * count is fixed from the list size at construction; index starts at the first frame.
         */
        public RadarThread(List<Radar> images, Bundle data) {
            this.images = images;
            this.data = data;
            
            count = images.size();
            index = 0;
            state = STATE_NONE;
            isTracking = false;
            LogUtil.log("images = " + images.size());
        }

        public int getCurrentState() {
            return state;
        }

        @Override
        public void run() {
            super.run();

            // Leaves the loop only on STATE_CANCEL; while paused or while the user drags the bar,
            // no frames are sent.
            state = STATE_PLAYING;
            while (state != STATE_CANCEL) {
                /* 未暂停且没有正对进度条进行控制 */
                if (state != STATE_PAUSE && !isTracking) {
                    /* 播放雷达图 */
                    sendRadar();
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Wraps an out-of-range index back to 0, so playback loops and a seek value past the end
         * restarts. With 5 images, index 5 becomes 0.
         */
        private void sendRadar() {
            /* 轮询播放 */
            if (index >= count || index < 0) {
                index = 0;
            }

            Radar radar = images.get(index);
            // Each frame is decoded from its file on every pass, so no decoded bitmaps are kept in
            // this thread between frames.
            Bitmap bit = BitmapFactory.decodeFile(radar.path);

            Message message = mHandler.obtainMessage();
            message.what = HANDLER_SHOW_RADAR;
            message.obj = bit;
            // Post-increments index, so the message carries the index just shown and the next call
            // moves one frame on.
            message.arg1 = count - 1;
            message.arg2 = index++;
            Bundle bun = new Bundle();
            bun.putString("time", radar.getTime());
            message.setData(bun);
            mHandler.sendMessage(message);
        }

        /**
         * 停止播放
         */
        public void cancel() {
            state = STATE_CANCEL;
        }

        /**
         * 暂停播放
         */
        public void pause() {
            state = STATE_PAUSE;
        }

        /**
         * 开始播放
         */
        public void play() {
            state = STATE_PLAYING;
        }

        /**
         * 设定当前播放索引
         * @param index
         */
        public void setCurrent(int index) {
            // The seek position becomes the next frame to send; sendRadar checks it against the
            // list bounds.
            this.index = index;
        }

        /**
         * 正在操作进度条
         */
        public void startTracking() {
            isTracking = true;
        }

        /**
         * 停止进度条操作
         */
        public void stopTracking() {
            // When paused, the chosen frame is sent at once so the map and label match the bar.
            // When playing, the loop resumes from the new index.
            isTracking = false;
            if (state == STATE_PAUSE) {
                sendRadar();
            }
        }
    }

    /**
     * May be called off the main thread, so progress is passed through the handler rather than
     * applied to the dialog here.
     */
    @Override
    public void onProgress(String url, int progress) {
        Message msg = new Message();
        msg.obj = progress;
        msg.what = HANDLER_PROGRESS;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onCameraChange(CameraPosition position) {

    }

    /**
     * 地图操作完成
     */
    @Override
    public void onCameraChangeFinish(CameraPosition camera) {
        LogUtil.log("loadImages", "zoom = " + camera.zoom);
    }

    /**
     * Does nothing unless the zoom or the classification differs from the last load. Otherwise it
     * records both, picks the spans for the zoom, stops playback and requests a new image set
     * around the stored centre.
     */
    private void loadImages(int zoom, Classify classify) {
        LogUtil.log("loadImages", "level = " + zoom + "; classify = "
                + classify);
        if (mLevel != zoom || mClassify != classify){
            mLevel = zoom;
            mClassify = classify;

            // Spans shrink as zoom grows; e.g. zoom 9 requests 1.6° of latitude by 2.4° of
            // longitude.
            switch (mLevel) {
                case 4:
                    mLatSpan = 20; mLngSpan = 30;
                break;
                case 5:
                    mLatSpan = 16; mLngSpan = 26;
                break;
                case 6:
                    mLatSpan = 10; mLngSpan = 20;
                break;
                case 7:
                    mLatSpan = 8; mLngSpan = 10;
                    break;
                case 8:
                    mLatSpan = 4; mLngSpan = 6;
                break;
                case 9:
                    mLatSpan = 1.6; mLngSpan = 2.4;
                break;
                case 10:
                    mLatSpan = 0.8; mLngSpan = 2;
                break;
                case 11:
                    mLatSpan = 0.8; mLngSpan = 1;
                break;
                case 12:
                    mLatSpan = 0.6; mLngSpan = 0.8;
                break;
                case 13:
                    mLatSpan = 0.4; mLngSpan = 0.8;
                break;
                case 14:
                    mLatSpan = 0.4; mLngSpan = 0.8;
                break;
                case 15:
                    mLatSpan = 0.3; mLngSpan = 0.6;
                break;
                case 16:
                    mLatSpan = 0.2; mLngSpan = 0.4;
                    break;
                case 17:
                    mLatSpan = 0.1; mLngSpan = 0.2;
                break;
                case 18:
                    mLatSpan = 0.1; mLngSpan = 0.2;
                break;
                case 19:
                    mLatSpan = 0.1; mLngSpan = 0.2;
                break;
                case 20:
                    mLatSpan = 0.05; mLngSpan = 0.1;
                break;
            }

            // Playback stops before the reload; a new thread starts only when onResult reports
            // success.
            if (mRadarThread != null) {
                mRadarThread.cancel();
                mRadarThread = null;
            }
            mRadarManager.loadImagesAsyn(mClassify, mLevel, mLat, mLng, mLatSpan, mLngSpan, IMAGE_WIDTH, this);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        
    }

    /**
     * Freezes frame posting while the user drags, so the loop does not move the bar under the
     * finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mRadarThread != null) {
            mRadarThread.startTracking();
        }
        LogUtil.log("onStartTrackingTouch");
    }

    /**
     * The released bar position becomes the playback index before tracking ends, so a paused
     * player shows that frame at once.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogUtil.log("onStopTrackingTouch");
        if (mRadarThread != null) {
            mRadarThread.setCurrent(seekBar.getProgress());
            mRadarThread.stopTracking();
        }
    }

}
