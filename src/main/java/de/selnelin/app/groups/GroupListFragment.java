/*
 * Shows the user's groups in a list split across two tabs, one for groups created by other users
 * and one for groups the user created. loadData asks the server for the user's groups, and
 * setItems splits the result by author, sorts both parts and passes the part for the current tab
 * to the base list. Until the server answers, createEmptyList supplies the groups held in the
 * local cache database. The new-group button opens NewGroupActivity, and onActivityResult reloads
 * the list and can add the created group at once as a placeholder card that cannot be opened yet.
 */
package de.selnelin.app.groups;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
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
import de.selnelin.app.util.NetworkUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import brimebex.Group;

public class GroupListFragment extends BaseListFragment implements View.OnClickListener {

    /**
     * Both lists stay null until the first setItems call, and the visible tab decides which one
     * the base list shows.
     */
    private List<Group> ownGroups;
    private List<Group> otherGroups;

    @Override
    protected ItemViewHolder createViewHolder(View view) {
        return createGroupViewHolder(view);
    }

    @Override
    protected void onItemClick(View view, int position, Object item) {
        openGroup(view, position, (Group) item);
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_groups;
    }

    @Override
    protected int getMenuId() {
        return R.menu.menu_refresh;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_group;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        view.findViewById(R.id.BNew).setOnClickListener(this);
        // The tab ids are passed as BMember then BHost, and showSelectedGroups maps tab index 0 to
        // other users' groups and index 1 to the user's own groups.
        setupTabs(view, new int[]{R.id.BMember, R.id.BHost});
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(App.context, LinearLayoutManager.VERTICAL, false);
    }

    protected GroupViewHolder createGroupViewHolder(View view) {
        return new GroupViewHolder(view);
    }

    protected void openGroup(View view, int position, Group item) {
        // Placeholders are set in onActivityResult for a group that has just been created, and
        // they only show a toast instead of opening.
        if (item.isPlaceholder()) {
            showToast(R.string.toast_group_is_being_published);
        }
        else {
            // The group is cached before GroupActivity starts, and the item's Iv image is handed
            // over as the shared element of the transition.
            AppUtils.cacheGroup(App.context, item);
            startActivityWithSharedView(createIntent(GroupActivity.class, item),
                    view.findViewById(R.id.Iv), R.string.transition_image);
        }
    }

    @Override
    protected void loadData() {
        RestClient.getInstance().getGroups(Persistence.getUser().getId(), new ListLoadCallback());
    }

    @Override
    protected boolean shouldRefreshOnResume() {
        // The list reloads on resume only while the local group cache table has no rows, so
        // resuming with at least one cached group sends no new request.
        return Database.getInstance(App.context).getCache().getGroupDao().queryBuilder().buildCount().count() == 0L;
    }

    @Override
    protected List<Group> createEmptyList() {
        // The database caches are cleared first, then every group row stored in the cache database
        // is returned as the list's starting content.
        Database database = Database.getInstance(App.context);
        database.clearCaches();
        return database.getCache().getGroupDao().loadAll();
    }

    @Override
    protected void setItems(List items) {
        Database database = Database.getInstance(App.context);
        database.clearCaches();

        otherGroups = new ArrayList<>();
        ownGroups = new ArrayList<>();

        // A group whose author id equals the logged-in user's id counts as the user's own. For
        // example, with user id 7, groups authored by 7 go to ownGroups and all others go to
        // otherGroups.
        for (Group group : (List<Group>) items) {
            if (group.getAuthorId().equals(Persistence.getUser().getId())) {
                ownGroups.add(group);
            }
            else {
                otherGroups.add(group);
            }
        }

        // Both lists are sorted with the same created-date comparator before the visible one is
        // handed on.
        Collections.sort(otherGroups, Comparators.createdComparator());
        Collections.sort(ownGroups, Comparators.createdComparator());

        showSelectedGroups();
    }

    @Override
    protected boolean isListEmpty() {
        return  otherGroups.isEmpty() && ownGroups.isEmpty();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BNew:
                // When getConnectionType returns 0, the offline title is set instead of opening
                // NewGroupActivity.
                if (NetworkUtils.getConnectionType(App.context) == 0) {
                    setTitleRes(R.string.group_creation_not_allowed_offline);
                }
                else {
                    // Request code 1049 is matched in onActivityResult, which reloads the list
                    // when this screen returns.
                    startActivityWithTransition(createIntent(NewGroupActivity.class),
                            1049, v, R.string.transition_screen);
                }
                break;
        }
    }

    @Override
    public void onTabChanged(int selectedTabIndex) {
        // otherGroups is null until setItems has run, so a tab switch before the first load does
        // nothing; after that the new tab's list is shown.
        if (otherGroups != null) {
            showSelectedGroups();
        }
    }

    private void showSelectedGroups() {
        // A tab index other than 0 or 1 leaves the list as it is.
        switch (getTabIndex()) {
            case 0:
                // This calls super.setItems because this class's own setItems would clear the
                // caches again and re-split a list that is already split.
                super.setItems(otherGroups);
                break;
            case 1:
                super.setItems(ownGroups);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1049) {
            // The list is reloaded whatever the resultCode. If the result carries extras, its
            // "item" group is marked as a placeholder and added to ownGroups right away, and the
            // last argument is true only while the own-groups tab is showing.
            loadData();
            if (data != null && data.getExtras() != null && !data.getExtras().isEmpty()) {
                addItem(ownGroups, ((Group) data.getSerializableExtra("item")).setPlaceholder(), getTabIndex() == 1);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class GroupViewHolder extends BaseListFragment<Group>.ItemViewHolder {

        private CardView cardView;
        private ImageView imageView;
        private TextView titleView;
        private TextView membersCountView;
        private TextView authorView;
        private TextView createdView;

        private GroupViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.Cv);
            imageView = (ImageView) itemView.findViewById(R.id.Iv);
            titleView = (TextView) itemView.findViewById(R.id.TvTitle);
            membersCountView = (TextView) itemView.findViewById(R.id.TvMembersCount);
            authorView = (TextView) itemView.findViewById(R.id.TvAuthor);
            createdView = (TextView) itemView.findViewById(R.id.TvCreated);
        }

        @Override
        protected void bindItem(int position, Group group) {
            // Both branches set the card colour because RecyclerView reuses holders, so a white
            // card could otherwise keep a placeholder colour.
            if (group.isPlaceholder()) {
                cardView.setCardBackgroundColor(getContext().getResources().getColor(R.color.primaryDark));
            }
            else {
                cardView.setCardBackgroundColor(Color.WHITE);
            }

            Uri image = Uri.parse(AppGlobals.baseUrl + group.getImgS());
            // A local image path, when present, is loaded as a file URI in preference to the
            // server image built from baseUrl plus getImgS, and ic_group is the fallback drawable.
            AppUtils.loadImage(group.getImgSLocal() != null ? Uri.parse("file://" + group.getImgSLocal()) : image,
                    imageView, R.drawable.ic_group, getContext());

            titleView.setText(group.getTitle());
            membersCountView.setText(getContext().getString(R.string.member_count) + ": " + group.getMemberCount());
            // A null author name is shown as the anonymous string.
            String authorString = group.getAuthorName() != null ? group.getAuthorName()
                    : GroupListFragment.this.getString(R.string.anonymous);
            authorView.setText(getContext().getString(R.string.created_by) + ": " + authorString);
            // The created date is formatted with the default locale's date format.
            createdView.setText(getContext().getString(R.string.created_on) + ": "
                    + DateFormat.getDateInstance().format(group.getCreated()));
        }
    }
}
