/*
 * Keeps one overlay RecyclerView whose adapter wraps the shared offer list itself, so edits made
 * elsewhere show up after a notify. The first start with offers builds and adds the window; later
 * starts only notify the adapter; a start with no offers removes the window and stops the service.
 * onDestroy removes the window as well, and removeWindow's null check makes a second removal do
 * nothing.
 */
package ralleren.driver.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.WindowManager;

import ralleren.driver.R;
import ralleren.driver.adapters.OfferAdapter;
import ralleren.driver.common.StaticDeclarations;

/**
 * Shows StaticDeclarations.tripOfferArrayList in a window over other apps while it holds offers;
 * each start shows the list as it is now, and a start with an empty list closes the window.
 */
public class FloatingService extends Service {
    private WindowManager windowManager;
    private RecyclerView offerView;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched on each start, so removeWindow always has a manager.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (StaticDeclarations.tripOfferArrayList.isEmpty()) {
            removeWindow();
            stopSelf();
        } else if (offerView == null) {
            // A service has no activity theme, so the wrapper supplies the AppCompat light theme
            // the rows inflate with.
            offerView = new RecyclerView(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light));
            offerView.setLayoutManager(new LinearLayoutManager(this));
            offerView.setAdapter(new OfferAdapter(StaticDeclarations.tripOfferArrayList, R.layout.offer_row, this));
            // TYPE_APPLICATION_OVERLAY draws over other apps and needs the overlay permission;
            // FLAG_NOT_FOCUSABLE lets key input go to the app beneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP;
            windowManager.addView(offerView, params);
        } else {
            offerView.getAdapter().notifyDataSetChanged();
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void removeWindow() {
        if (offerView != null) {
            windowManager.removeView(offerView);
            // Cleared so the next start with offers builds a new window.
            offerView = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        removeWindow();
        super.onDestroy();
    }
}
