/*
 * Loads a route through getRoute, fills the title and description fields from it and, on the save
 * button, writes both back, updates the route and returns RESULT_OK. Any other way of leaving
 * returns RESULT_CANCELED, which onCreate sets up front.
 */
package de.selnelin.app.routes;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.selnelin.app.R;
import de.selnelin.app.util.BaseActivity;

import brimebex.Route;

/**
 * Edit the title and the description of a route.
 */
public class EditTitleActivity extends BaseActivity implements View.OnClickListener {

    private Route route;
    private EditText titleField;
    private EditText descriptionField;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleField = (EditText) findViewById(R.id.EtTitle);
        descriptionField = (EditText) findViewById(R.id.EtDescription);
        findViewById(R.id.BSave).setOnClickListener(this);

        route = getRoute();
        titleField.setText(route.getTitle());
        descriptionField.setText(route.getDescription());
        // Default result, so leaving without saving reports a cancel to the caller.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View v) {
        String title = titleField.getText().toString();
        String description = descriptionField.getText().toString();
        // Errors are cleared first, so a marker from an earlier click goes away once that field is
        // filled.
        titleField.setError(null);
        descriptionField.setError(null);

        // The title is checked first, so at most one field shows an error per click. Text is not
        // trimmed, so a value of only spaces passes.
        if (title == null || title.isEmpty()) {
            titleField.setError(getString(R.string.mandatory));
        } else if (description == null || description.isEmpty()) {
            descriptionField.setError(getString(R.string.mandatory));
        } else {
            route.setTitle(title);
            route.setDescription(description);
            route.update();
            setResult(RESULT_OK);
            finish();
        }
    }
}
