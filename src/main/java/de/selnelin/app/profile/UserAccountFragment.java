/*
 * Lets the app user edit name, location and avatar, and log in or out. onViewCreated binds the
 * views and click handling. refresh fills them from the stored user on each resume and after any
 * activity result. A picked image is kept in selectedImageUri and previewed. Save sends the name,
 * the location and the image encoded as Base64 to the server, and AccountSaveCallback reads
 * selectedImageUri when the answer arrives.
 */
package de.selnelin.app.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.PhotoProvider;

import brimebex.User;

public class UserAccountFragment extends BaseFragment implements View.OnClickListener {
	
	private EditText nameField, locationField;
	private ImageView avatarView;
	private ViewGroup loginLogoutContainer;
	private TextView loginLogoutLabel;
		
	/**
	 * Null until an image is picked. It is package-visible so that AccountSaveCallback can tell
	 * whether a new image needs storing.
	 */
	Uri selectedImageUri;
	
	
	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent result) {
	
		super.onActivityResult(requestCode, resultCode, result);
		
		// 5000: login request
		if (requestCode == 5000 && resultCode == Activity.RESULT_OK)
			getMainActivity().setResultCode(requestCode);
	
		refresh();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
	
	
	@Override
	public int getLayoutId() {
		return R.layout.screen_user_account;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		getActionBar().setTitle(R.string.action_account);
		
		loginLogoutContainer = (ViewGroup)view.findViewById(R.id.BLoginLogout);
		// The label is taken to be the container's first child.
		loginLogoutLabel = (TextView)loginLogoutContainer.getChildAt(0);
		loginLogoutContainer.setOnClickListener(this);
		
		view.findViewById(R.id.BSave).setOnClickListener(this);
		setupImagePicker(view.findViewById(R.id.BSelectImage));	
		
		avatarView = (ImageView)view.findViewById(R.id.Iv);		
		nameField = (EditText)view.findViewById(R.id.EtName);
		locationField = (EditText)view.findViewById(R.id.EtLocation);						
	}
	
	
	private void refresh() {
		
		User user = Persistence.getUser();
		// A temporary user counts as not logged in, so the button offers login; any other user is
		// offered logout.
		loginLogoutLabel.setText(!user.getTemporary() ? R.string.logout : R.string.login);		
		
		Uri uri = Uri.parse(AppGlobals.baseUrl + user.getImgL());
		// When a local path for the large image is set, it is used in preference to the server
		// URL.
		AppUtils.loadImage(user.getImgLLocal() != null ? Uri.parse("file://" + user.getImgLLocal()) : uri, avatarView, R.drawable.placeholder, App.context);
		nameField.setText(user.getName());
		locationField.setText(user.getProvince());
	}
	
	
	@Override
	protected void onImageSelected(Uri uri) {
		selectedImageUri = uri;
		// Only the preview changes here. The image reaches the server only when Save is pressed.
		AppUtils.loadImage(selectedImageUri, avatarView, R.drawable.placeholder_photo, App.context);
	}
	
	
	@Override
	public void onDetach() {			
		super.onDetach();
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {    		    
    		          
		    case R.id.BSave:    		         
		    	saveChanges();
		    	break;
		    	
		    case R.id.BLoginLogout:
		    	
		    	// This uses the same temporary check as refresh. A real user logs out by handing
		    	// result code 5027 to the main activity. A temporary user starts LoginActivity
		    	// with request code 5000, which onActivityResult picks up.
		    	if (!Persistence.getUser().getTemporary())
		    		getMainActivity().setResultCode(5027);
		    	else
		    		startActivityWithTransition(createIntent(LoginActivity.class), 5000, v, R.string.transition_screen);
		    	
		    	break;
    	}    		     	
	}
	
	
	private void saveChanges() {

		// The server's saved user goes to AccountSaveCallback, which stores the picked image and
		// closes this screen.
		RestClient.getInstance().updateUser(Persistence.getUser().getId(), 
				getText(nameField), getText(locationField), 
				PhotoProvider.encodeUriToBase64(selectedImageUri, App.context), null, new AccountSaveCallback(this));
	}
}
