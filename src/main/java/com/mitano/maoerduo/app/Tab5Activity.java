/*
 * Shows the signed-in user's own profile by reusing UserActivity: their uid and name go into the
 * launch intent, a different layout is used, an edit button is added and the follow button is
 * hidden. Intro edits and blog deletions come back through onActivityResult and update the screen
 * in place.
 */
package com.mitano.maoerduo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mitano.maoerduo.R;
import com.mitano.maoerduo.util.UserManager;

/**
 * The 我 tab: my own profile, shown as UserActivity shows anyone's, with an edit button; the title
 * bar's left button opens the settings, and my blogs open with delete offered.
 */
public class Tab5Activity extends UserActivity {
	private static final int EDIT_INTRO = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the extras are already in the intent when UserActivity
		// reads it. parseInt throws if UserManager.uid is not a number.
		getIntent().putExtra("uid", Integer.parseInt(UserManager.uid)).putExtra("userName", UserManager.name);
		super.onCreate(savedInstanceState);
		findViewById(R.id.bt_edit).setOnClickListener(this);
		findViewById(R.id.bt_follow).setVisibility(View.GONE);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Whatever layout UserActivity asks for, activity_me is used, so the inherited lookups run
		// against it.
		super.setContentView(R.layout.activity_me);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every screen started for a result from here, including those UserActivity starts, gets
		// "parentActivty" set to "me".
		super.startActivityForResult(intent.putExtra("parentActivty", "me"), requestCode);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_left) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (v.getId() == R.id.bt_edit) {
			Intent intent = new Intent(this, IntroductionActivity.class);
			intent.putExtra("intro", ((TextView) findViewById(R.id.tv_introduction)).getText().toString());
			startActivityForResult(intent, EDIT_INTRO);
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 10 carries the new intro in "intro"; the title is refreshed from
		// UserManager.name at the same time.
		if (resultCode == 10) {
			((TextView) findViewById(R.id.tv_introduction)).setText(data.getStringExtra("intro"));
			((TextView) findViewById(R.id.example_center)).setText(UserManager.name);
		} else if (resultCode == 4) {
			// A blog deleted in BlogActivity: the grid draws its id as an empty cell.
			((GridView) findViewById(R.id.gridview)).invalidateViews();
		}
	}
}
