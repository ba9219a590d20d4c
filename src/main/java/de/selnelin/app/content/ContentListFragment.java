/*
 * Base for vertical lists of Content items. It supplies the overview screen layout, the row layout
 * and a vertical LinearLayoutManager, and binds each row by writing the item's title into the
 * row's title TextView. Subclasses supply the data and the click handling.
 */
package de.selnelin.app.content;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Content;
import de.selnelin.app.util.BaseListFragment;

public abstract class ContentListFragment extends BaseListFragment<Content> {
    @Override
    protected ItemViewHolder createViewHolder(View view) {
        return createHolder(view);
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_content_overview;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_content;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(App.context, LinearLayoutManager.VERTICAL, false);
    }

    /**
     * createViewHolder delegates here, so a subclass can override this to bind rows differently.
     */
    protected ContentHolder createHolder(View view) {
        return new ContentHolder(view);
    }

    private class ContentHolder extends ItemViewHolder {

        private TextView titleView;

        private ContentHolder(View itemView) {
            super(itemView);
            // The title view is looked up once per holder and reused each time bindItem fills the
            // row with a new item.
            titleView = (TextView) itemView.findViewById(R.id.TvTitle);
        }

        @Override
        protected void bindItem(int position, Content content) {
            titleView.setText(content.getTitle());
        }
    }

}
