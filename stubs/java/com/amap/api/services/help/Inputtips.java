// Stand-in for the AMap SDK (services): not the real SDK, written from the app's callers only.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Tips are the places whose name, city or district contains the typed text (none for empty text),
 * delivered on the main thread with code 0. The city argument is not used.
 */
public class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final InputtipsListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Inputtips(Context context, InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtips(final String keyword, String city) throws AMapException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Tip> tips = new ArrayList<Tip>();
                if (keyword != null && !keyword.isEmpty()) {
                    for (PlaceTable.Place place : PlaceTable.all()) {
                        if (place.name.contains(keyword) || place.city.contains(keyword)
                                || place.district.contains(keyword)) {
                            tips.add(new Tip(place.name, place.district));
                        }
                    }
                }
                listener.onGetInputtips(tips, 0);
            }
        });
    }
}
