/*
 * Lists the app user's history entries. loadData shows the cached entries at once, then requests
 * the history from the server through ListLoadCallback. Every list given to setItems is sorted
 * with the created comparator before display. Each row shows the entry's image, its quoted title
 * followed by the event text, and a short date and time; the points field of the shared row layout
 * is hidden.
 */
package de.selnelin.app.profile;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseListFragment;
import de.selnelin.app.util.Comparators;

import java.text.DateFormat;
import java.util.Collections;
import java.util.List;

import brimebex.HistoryEntry;

public class UserHistoryFragment extends BaseListFragment<HistoryEntry> {

	@Override
	protected ItemViewHolder createViewHolder(View view) { 
		return createHolder(view);
	}	
	
	@Override
	public int getLayoutId() {		
		return R.layout.screen_user_history; 
	}
	
	@Override
	public void onActivityCreated(Bundle state) {		
		super.onActivityCreated(state);
		getActionBar().setTitle(R.string.history);		
	}
	
	@Override
	protected void setItems(List<HistoryEntry> items) {
		// Sorting in the override gives every caller of setItems the same order. The list is
		// sorted in place, so it must be mutable.
		Collections.sort(items, Comparators.createdComparator());	
		super.setItems(items);
	}
	
	@Override
	protected int getItemLayoutId() {
		return R.layout.item_protocol;
	}
	
	@Override
	protected RecyclerView.LayoutManager createLayoutManager() {
		return new LinearLayoutManager(App.context, LinearLayoutManager.VERTICAL, false);
	}	
		
	
	protected HistoryViewHolder createHolder(View view) {
		return new HistoryViewHolder(view);
	}
	
	@Override
	protected void loadData() {		
		// The cached entries fill the list until the server request completes.
		setItems(createEmptyList());
		RestClient.getInstance().getHistory(Persistence.getUser().getId(), new ListLoadCallback());
	}
	
	
    @Override
    public List<HistoryEntry> createEmptyList() {
        // Despite its name, this returns every cached history entry, so loadData starts from
        // cached content rather than from an empty list.
        return Database.getInstance(App.context).getCache().getHistoryEntryDao().loadAll();
    }
	
	
	private class HistoryViewHolder extends BaseListFragment<HistoryEntry>.ItemViewHolder {

		private ImageView imageView;
		private TextView titleView, createdView;
		
        private HistoryViewHolder(View v) {
        	super(v);        	        	
        	imageView = (ImageView) itemView.findViewById(R.id.Iv);
    		titleView = (TextView) itemView.findViewById(R.id.TvTitle);
    		createdView = (TextView) itemView.findViewById(R.id.TvCreated);
    		// The row layout item_protocol is shared with the points screen, and this screen has
    		// no points to show.
    		itemView.findViewById(R.id.TvPoints).setVisibility(View.GONE);
        }
        
        
        @Override
        protected void bindItem(int position, HistoryEntry item) {
        	
        	AppUtils.loadImage(AppGlobals.baseUrl + item.getImgS(), imageView, R.drawable.placeholder, getMainActivity());
        	// The event type id is used as a string resource id. A title Foo gives the quoted
        	// title "Foo", a space, then that resource's text.
        	titleView.setText("\"" + item.getTitle() + "\" " + getMainActivity().getString(item.getEventTypeId()));
        	// The timestamp is formatted as short date and short time in the default locale.
        	createdView.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(item.getCreated()));
        }
	}
}
