/*
 * Lets the user pick a walk difficulty, then starts WalkAgainActivity with that WalkMode and every
 * extra this activity received, and closes. The info button shows an explanation dialog, and the
 * start-point button opens maps directions using the route loaded from the cache in onCreate.
 * Cancel, and any view the switch does not name, closes without starting a walk.
 */
package de.selnelin.app.routes;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.model.Database;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.routes.walk.WalkAgainActivity;
import de.selnelin.app.util.BaseActivity;

import brimebex.Route;

/**
 * Activity to select a walking mode.
 */
public class WalkModeActivity extends BaseActivity implements View.OnClickListener {

    private Route route;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_walk_mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.BFree).setOnClickListener(this);
        findViewById(R.id.BEasy).setOnClickListener(this);
        findViewById(R.id.BAdvanced).setOnClickListener(this);
        findViewById(R.id.BExpert).setOnClickListener(this);
        findViewById(R.id.BCancel).setOnClickListener(this);
        findViewById(R.id.BInfo).setOnClickListener(this);
        findViewById(R.id.BZumStartpunkt).setOnClickListener(this);

        // Loaded from the cache by item id and used only for the maps directions.
        route = Database.getInstance(getApplicationContext()).getCache().getRouteDao().load(getItemId());
    }

    @Override
    public void onClick(View view) {
        // Each case either assigns a mode or returns, so this default is only a starting value.
        WalkMode walkMode = WalkMode.FREE;
        switch (view.getId()) {
            case R.id.BFree:
                walkMode = WalkMode.FREE;
                break;
            case R.id.BEasy:
                walkMode = WalkMode.EASY;
                break;
            case R.id.BAdvanced:
                walkMode = WalkMode.ADVANCED;
                break;
            case R.id.BExpert:
                walkMode = WalkMode.EXPERT;
                break;
            case R.id.BInfo:
                showDifficultyInfo();
                // return, not break, keeps the walk from starting and leaves this screen open.
                return;
            case R.id.BZumStartpunkt:
                openRouteInMaps();
                return;
            default:
                finish();
                return;
        }
        // The received extras are forwarded whole, and setFor adds the chosen mode to the intent.
        startActivity(walkMode.setFor(createIntent(WalkAgainActivity.class)
                .putExtras(getIntent().getExtras())));
        finish();
    }


    private void showDifficultyInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.difficulty_info_title);
        builder.setMessage(R.string.difficulty_info_message);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void openRouteInMaps() {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr="
                        + route.getStartLat() + "," + route.getStartLon()));
        startActivity(intent);
    }
}
