/*
 * Lists the app user's points protocol, with the stored point total shown in the title. loadData
 * shows the cached protocol entries at once, then requests the protocol from the server through
 * ListLoadCallback. Each list given to setItems is sorted with the created comparator. Each row
 * shows the entry's image, its quoted title with the event text, a short date and time, and the
 * points it earned.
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
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseListFragment;
import de.selnelin.app.util.Comparators;

import java.text.DateFormat;
import java.util.Collections;
import java.util.List;

import brimebex.ProtocolEntry;

public class UserPointsFragment extends BaseListFragment<ProtocolEntry> {

	@Override
	protected ItemViewHolder createViewHolder(View view) { 
		return createHolder(view);
	}	
	
	@Override
	public int getLayoutId() {		
		return R.layout.screen_user_protocol; 
	}
	
	@Override
	public void onActivityCreated(Bundle state) {		
		super.onActivityCreated(state);
		// The total comes from the stored user and is read once, when the activity is created. A
		// refresh of the list does not update it.
		getActionBar().setTitle(getString(R.string.points_protocol) + " (" + Persistence.getUser().getPoints() + ")");		
	}
	
	@Override
	protected void setItems(List<ProtocolEntry> items) {
		// The list is sorted in place before it reaches the base class, so the list passed in must
		// be mutable.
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
		
	
	protected ProtocolViewHolder createHolder(View view) {
		return new ProtocolViewHolder(view);
	}
	
	@Override
	protected void loadData() {		
		// The cached entries are shown first; the server answer follows through ListLoadCallback.
		setItems(createEmptyList());
		RestClient.getInstance().getProtocol(Persistence.getUser().getId(), new ListLoadCallback());
	}
	
	
    @Override
    public List<ProtocolEntry> createEmptyList() {
        // Despite its name, this returns every cached protocol entry, not an empty list.
        return getCacheSession().getProtocolEntryDao().loadAll();
    }
	
	
	private class ProtocolViewHolder extends BaseListFragment<ProtocolEntry>.ItemViewHolder {

		private ImageView imageView;
		private TextView titleView, createdView, pointsView;
		
        private ProtocolViewHolder(View v) {
        	super(v);        	        	
        	imageView = (ImageView) itemView.findViewById(R.id.Iv);
    		titleView = (TextView) itemView.findViewById(R.id.TvTitle);
    		createdView = (TextView) itemView.findViewById(R.id.TvCreated);
    		pointsView = (TextView) itemView.findViewById(R.id.TvPoints);
        }
        
        
        @Override
        protected void bindItem(int position, ProtocolEntry item) {
        	
        	AppUtils.loadImage(AppGlobals.baseUrl + item.getImgS(), imageView, R.drawable.placeholder, getMainActivity());
        	// The event type id is used as a string resource id and appended after the quoted
        	// title.
        	titleView.setText("\"" + item.getTitle() + "\" " + getMainActivity().getString(item.getEventTypeId()));
        	createdView.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(item.getCreated()));
        	// The points are formatted per entry with the same helper the profile header uses for
        	// the user's total.
        	pointsView.setText(AppUtils.formatPointCount(item.getPoints(), getMainActivity()));
        }
	}
}
