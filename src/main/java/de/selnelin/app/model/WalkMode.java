/*
 * Walking difficulty levels, plus NEW and NONE, which have no title resource (0). A mode is passed
 * between screens as its ordinal under the key walk_mode: setFor writes it into an Intent or
 * Bundle, and valueOf reads it back. Ordinals follow declaration order, so reordering the
 * constants changes what stored values mean.
 */
package de.selnelin.app.model;

import android.content.Intent;
import android.os.Bundle;

import de.selnelin.app.R;

public enum WalkMode {
	FREE(R.string.free),
	EASY(R.string.easy),
	ADVANCED(R.string.advanced),
	EXPERT(R.string.expert),
	NEW(0),
	NONE(0);

	private static final String WALK_MODE = "walk_mode";

	private int mTitleId;

	WalkMode(int titleId) {
		mTitleId = titleId;
	}

	public static WalkMode valueOf(Intent data) {
		return data == null ? NONE : valueOf(data.getExtras());
	}

	public static WalkMode valueOf(Bundle extras) {
		WalkMode mode;

		if (extras == null || extras.isEmpty()) {
			mode = NONE;
		} else {
			// A missing key reads as -1 and maps to NONE; any other value indexes values()
			// directly, e.g. 2 gives ADVANCED.
			int ordinal = extras.getInt(WALK_MODE, -1);
			mode = ordinal < 0 ? NONE : values()[ordinal];
		}

		return mode;
	}

	/**
	 * Any value outside 0 to 4 maps to NONE, e.g. 3 gives EXPERT and 9 gives NONE.
	 */
	public static WalkMode valueOf(int ordinal) {
		return ordinal == FREE.ordinal()
				? FREE
				: ordinal == EASY.ordinal()
				? EASY
				: ordinal == ADVANCED.ordinal()
				? ADVANCED
				: ordinal == EXPERT.ordinal()
				? EXPERT
				: ordinal == NEW.ordinal()
				? NEW
				: NONE;
	}

	public Intent setFor(Intent intent) {
		return intent.putExtra(WALK_MODE, this.ordinal());
	}

	public Bundle setFor(Bundle bundle) {
		bundle.putInt(WALK_MODE, this.ordinal());
		return bundle;
	}

	public int getTitleId() {
		return mTitleId;
	}
}
