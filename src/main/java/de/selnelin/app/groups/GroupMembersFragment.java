/*
 * Lists a group's members, fetched from the server by group id. Rows are sorted by name before
 * display. Each row shows an avatar and a display line, honouring each user's flags for showing
 * image, name and province. Clicks go to onUserClick, which does nothing here.
 */
package de.selnelin.app.groups;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseListFragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import brimebex.User;

public class GroupMembersFragment extends BaseListFragment<User> {

	@Override
	protected ItemViewHolder createViewHolder(View view) {
		return createMemberHolder(view);
	}

	@Override
	public int getLayoutId() {
		return R.layout.screen_group_members;
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.item_member;
	}

	@Override
	protected RecyclerView.LayoutManager createLayoutManager() {
		return new LinearLayoutManager(App.context, LinearLayoutManager.VERTICAL, false);
	}

	protected MemberViewHolder createMemberHolder(View view) {
		return new MemberViewHolder(view);
	}

	/**
	 * Hook for subclasses. The default ignores clicks.
	 */
	protected void onUserClick(View v, int position, User user) {
	}

	@Override
	protected void onItemClick(View v, int position, User item) {
		onUserClick(v, position, item);
	}

	private class MemberViewHolder extends ItemViewHolder {
		private ImageView avatar;
		private TextView nameView;

		private MemberViewHolder(View itemView) {
			super(itemView);
			avatar = (ImageView) itemView.findViewById(R.id.Iv);
			nameView = (TextView) itemView.findViewById(R.id.TvUser);
		}

		@Override
		protected void bindItem(int position, User user) {
			if (user.getShowImg()) {
				avatar.setVisibility(View.VISIBLE);
				AppUtils.loadImage(AppGlobals.baseUrl + user.getImgS(), avatar, R.drawable.ic_profile, getContext());
			} else {
				// INVISIBLE keeps the avatar's space, so names stay aligned across rows.
				avatar.setVisibility(View.INVISIBLE);
			}

			// For example, with the name hidden and the province "X" shown, the line is the
			// anonymous text, then " - ", the from text and " X".
			String display = "";
			if (user.getShowName() && user.getName() != null) {
				display += user.getName();
			} else {
				display += getString(R.string.anonymous);
			}
			if (user.getShowProvince() && user.getProvince() != null) {
				display += " - " + getString(R.string.from);
				display += " " + user.getProvince();
			}
			nameView.setText(display);
		}
	}

	@Override
	protected void loadData() {
		RestClient.getInstance().getMembers(getItemId(), new ListLoadCallback(true));
	}

	@Override
	protected void setItems(List<User> items) {
		// Sorts the given list in place before the base class stores it. Sorting uses the stored
		// name even when showName is false.
		Collections.sort(items, UserNameComparator.NAME);
		super.setItems(items);
	}

	/**
	 * A one-constant enum used as a shared comparator instance.
	 */
	private enum UserNameComparator implements Comparator<User> {

		NAME {
			public int compare(User left, User right) {
				return compareNames(left, right);
			}
		};

		/**
		 * Null names sort first, and two nulls are equal. Other names use String.compareTo, which
		 * is case-sensitive, so ["b", null, "A"] becomes [null, "A", "b"].
		 */
		int compareNames(User left, User right) {
			if(left.getName() == null) {
				return right.getName() == null ? 0 : -1;
			} else if(right.getName() == null) {
				return 1;
			} else {
				return left.getName().compareTo(right.getName());
			}
		}
	}
}
