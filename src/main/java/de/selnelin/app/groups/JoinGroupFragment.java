/*
 * Offers two actions: joining an existing group by code through the REST client, or starting a new
 * group by handing the typed title to the main activity with result code 6036. Each action first
 * clears its field's error and flags the field as mandatory when its text is empty.
 */
package de.selnelin.app.groups;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.BaseFragment;

import retrofit.client.Response;

public class JoinGroupFragment extends BaseFragment implements View.OnClickListener {

    private EditText groupNameField;
    private EditText joinCodeField;

    @Override
    public int getLayoutId() {
        return R.layout.screen_new_group;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        view.findViewById(R.id.BJoinGroup).setOnClickListener(this);
        view.findViewById(R.id.BNewGroup).setOnClickListener(this);
        groupNameField = (EditText) view.findViewById(R.id.TvName);
        joinCodeField = (EditText) view.findViewById(R.id.EtCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BJoinGroup:
                joinGroup();
                break;
            case R.id.BNewGroup:
                startNewGroup();
                break;
        }
    }

    private void joinGroup() {
        joinCodeField.setError(null);
        String code = getText(joinCodeField);
        if (code.isEmpty()) {
            joinCodeField.setError(getString(R.string.mandatory));
        } else {
            // The request sends the current user's id together with the code as typed.
            RestClient.getInstance().joinGroup(Persistence.getUser().getId(), code, new ActivityCallback<Void>(true) {
                @Override
                public void success(Void result, Response response) {
                    // The response can arrive after the fragment has gone, so only a fragment that
                    // is still active shows the toast and goes back.
                    if (JoinGroupFragment.this.isActive()) {
                        showToast(R.string.toast_join_successful);
                        JoinGroupFragment.this.goBack();
                    }
                }
            });
        }
    }

    private void startNewGroup() {
        groupNameField.setError(null);
        String title = getText(groupNameField);
        if (title.isEmpty()) {
            groupNameField.setError(getString(R.string.mandatory));
        } else {
            // The title goes under "item", the same key HostGroupFragment reads its group name
            // from in its arguments.
            getMainActivity().deliverResult(6036, new Intent().putExtra("item", title));
        }
    }
}
