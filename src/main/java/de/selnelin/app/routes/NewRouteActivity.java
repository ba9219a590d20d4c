/*
 * Form for creating a route. Top-level areas from the cache are shown as radio buttons, and a
 * dialog lets the user narrow the choice to a sub-area of the checked area. On start it builds a
 * Route, inserts it into the queue database and opens the new-walk screen in NEW mode.
 * selectedArea, subArea and subAreas are shared state: checking a radio button resets all three,
 * and the dialog narrows only subArea. The walk screen's result is passed through to this
 * activity's caller.
 */
package de.selnelin.app.routes;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.selnelin.app.R;
import de.selnelin.app.content.MediaActivity;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.routes.walk.WalkNewActivity;
import de.selnelin.app.util.WalkBaseActivity;

import java.util.Date;
import java.util.List;

import brimebex.Area;
import brimebex.Media;
import brimebex.Route;

/**
 * Creating of new routes.
 */
public class NewRouteActivity extends WalkBaseActivity implements DialogInterface.OnClickListener,
                                                View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Buttons are added in this list's order, so a button's child index in areaGroup is its index
     * here.
     */
    private List<Area> areas;
    private List<Area> subAreas;
    private EditText titleField;
    private EditText descriptionField;
    private Area selectedArea;
    private RadioGroup areaGroup;
    private View subAreaSelectLayout;
    private View subAreaLayout;
    private TextView subAreaText;
    /**
     * The area the new route is saved under; it equals selectedArea until a sub-area is picked
     * from the dialog.
     */
    private Area subArea;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_route;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleField = (EditText) findViewById(R.id.EtTitle);
        descriptionField = (EditText) findViewById(R.id.EtDescription);
        subAreaSelectLayout = findViewById(R.id.LlSelectSubArea);
        subAreaLayout = findViewById(R.id.LlSubArea);
        subAreaText = (TextView) findViewById(R.id.TvSubArea);
        areaGroup = (RadioGroup) findViewById(R.id.RgArea);

        findViewById(R.id.BHelp).setOnClickListener(this);
        findViewById(R.id.BCancel).setOnClickListener(this);
        findViewById(R.id.BStart).setOnClickListener(this);
        findViewById(R.id.BSelectSubArea).setOnClickListener(this);

        // Only areas without a parent are offered as radio buttons.
        areas = getCacheSession().getAreaDao().queryRaw("WHERE parent_area_id IS NULL");
        for (Area area : areas) {
            RadioButton radioButton = new AppCompatRadioButton(this);
            radioButton.setText(area.getTitle());
            areaGroup.addView(radioButton);
        }
        areaGroup.setOnCheckedChangeListener(this);
        // The listener is registered first, so this check runs onCheckedChanged and sets the area
        // state before any click. The query must return at least one area for a first child to
        // exist.
        areaGroup.check(areaGroup.getChildAt(0).getId());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Relies on the child order of the group matching the areas list.
        selectedArea = areas.get(areaGroup.indexOfChild(areaGroup.findViewById(checkedId)));
        subArea = selectedArea;
        // The id is bound to the placeholder as a string.
        subAreas = getCacheSession().getAreaDao().queryRaw("WHERE parent_area_id=?",
                selectedArea.getId().toString());
        // With no sub-areas the selection row is hidden. Otherwise the button is shown, but the
        // chosen-sub-area label is hidden, because subArea was just reset to the top-level area.
        if (subAreas.isEmpty()) {
            subAreaSelectLayout.setVisibility(View.GONE);
        } else {
            subAreaSelectLayout.setVisibility(View.VISIBLE);
            subAreaLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BCancel:
                finish();
                break;
            case R.id.BSelectSubArea:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.select_sub_area);
                // Dialog items follow subAreas' order, so the index passed to the dialog callback
                // indexes subAreas directly.
                CharSequence[] array = new CharSequence[subAreas.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = subAreas.get(i).getTitle();
                }
                builder.setItems(array, this);
                builder.show();
                break;
            case R.id.BHelp:
                // Opens the selected top-level area's info media, or shows a toast when the area
                // has none.
                if (selectedArea.getInfoId() != null) {
                    Media media = getCacheSession().getMediaDao().load(selectedArea.getInfoId());
                    Intent intent = createIntentForItem(MediaActivity.class, media);
                    launchIntent(intent);
                } else {
                    showToast(R.string.toast_no_media_found);
                }
                break;
            case R.id.BStart:
                // The title is trimmed, so one of only spaces is rejected. The description may be
                // empty.
                if (getTrimmedText(titleField).isEmpty()){
                    showToast(R.string.toast_no_title);
                } else {
                    Route route = new Route();
                    // A new route starts with status 0 and the current time. It is filed under
                    // subArea, which is the top-level area if no sub-area was picked, and its
                    // author comes from the logged-in user.
                    route.setStatus(0);
                    route.setCreated(new Date());
                    route.setTitle(getTrimmedText(titleField));
                    route.setDescription(getTrimmedText(descriptionField));
                    route.setAreaId(subArea.getId());
                    route.setAreaTitle(subArea.getTitle());
                    route.setAuthorId(Persistence.getUser().getId());
                    route.setAuthorName(Persistence.getUser().getName());

                    Database.getInstance(getApplicationContext()).getQueue().getRouteDao().insert(route);
                    // reads back the db column the insert trigger stamps; the intent carries it
                    route.refresh();

                    Intent intent = createIntentForItem(WalkNewActivity.class, route);
                    // Request code 0 falls under the requestCode < 2 check in onActivityResult, so
                    // the walk's result is handed on.
                    startActivityWithTransition(WalkMode.NEW.setFor(intent), 0, v, R.string.transition_screen);
                }
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped position in the list built from subAreas.
        subArea = subAreas.get(which);
        subAreaLayout.setVisibility(View.VISIBLE);
        subAreaText.setText(subArea.getTitle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For codes 0 and 1 the result and data are passed to this activity's caller and the form
        // closes.
        if (requestCode < 2){
            setResult(resultCode, data);
            super.finish();
        }
    }

    @Override
    protected void onSelect(int position, long id) {

    }

    @Override
    protected void onDeselect(int position, long id) {

    }

    @Override
    protected void onDialogOk(int code) {

    }

    @Override
    protected void onErrorDismissed(int code) {

    }
}
