/*
 * Base for the app's screens. onCreate hides the title bar, inflates the layout a subclass names
 * through getLayoutId, opens the queue, offline and cache sessions, and restores the item id. The
 * id comes from saved state first, otherwise from the intent's "item" extra. onSaveInstanceState
 * keeps it under a key derived from the concrete class name. Intents built by createItemIntent
 * carry the id and a "wich_db" tag, which getSelectedSession later maps back to one of the
 * sessions.
 */
package de.selnelin.app.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.ImageView;

import de.selnelin.app.model.Database;
import de.selnelin.app.model.Id;

import brimebex.DaoSession;
import brimebex.Route;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Prefixing the full class name gives each subclass its own saved-state key, so two screens
     * never read each other's id.
     */
    public final String itemIdKey = getClass().getName() + "itemid";
    protected DaoSession queueDb;
    protected DaoSession offlineDb;
    protected DaoSession cacheDb;
    private Long itemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        queueDb = Database.getInstance(getApplicationContext()).getQueue();
        offlineDb = Database.getInstance(getApplicationContext()).getOffline();
        cacheDb = Database.getInstance(getApplicationContext()).getCache();
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getLong(itemIdKey, -1);
        } else {
            itemId = getIntent().getLongExtra("item", -1l);
        }
        // -1 marks "no id" in both sources, and any negative value becomes null, so callers of
        // getItemId must handle null.
        if (getItemId() < 0)
            itemId = null;
    }

    @Deprecated
    protected final Route getRoute() {
        return loadRoute(getItemId());
    }

    protected abstract int getLayoutId();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (itemId != null) {
            outState.putLong(itemIdKey, itemId);
        }
    }

    /**
     * Maps the "wich_db" extra, compared ignoring case: "QUEUE" and "OFFLINE" select those
     * sessions, and any other value falls back to the cache session. A missing extra throws.
     */
    private DaoSession getSelectedSession() {
        DaoSession session = cacheDb;
        String db = getIntent().getStringExtra("wich_db");
        if (db == null)
            throw new RuntimeException("Not possible");
        if (db.equalsIgnoreCase("QUEUE")) {
            session = this.queueDb;
        } else if (db.equalsIgnoreCase("OFFLINE")) {
            session = this.offlineDb;
        }
        return session;
    }

    protected final Intent createIntentForItem(Class<?> classType, Id item) {
        item.refresh();
        return createItemIntent(classType, item.getId(), item.getDb());
    }

    @Deprecated
    protected final Route loadRoute(long id) {
        Route route = getSelectedSession().getRouteDao().load(id);
        route.refresh();
        return route;
    }

    protected final Long getItemId() {
        return itemId;
    }

    protected final Intent createItemIntent(Class<?> classType, long id, String db) {
        return createIntent(classType).putExtra("item", id).putExtra("wich_db", db);
    }

    protected final Intent createIntent(Class<?> cls) {
        return new Intent(this, cls);
    }

    public final void showMessage(int text) {
        AppUtils.showToast(this, text);
    }

    protected void recycleImage(ImageView imageView) {
        if (imageView != null) {
            BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = drawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
            }
        }
    }

}
