package de.selnelin.app.model;

import de.selnelin.app.R;

/**
 * Event kinds, each holding the string resource of its label.
 */
public enum EventType {
	UNDEFINED(R.string.changed),
	CREATED(R.string.created),
	FOUND(R.string.found),
	ANSWERED(R.string.answered),
	FAVORITED(R.string.favorited),
	WALKED(R.string.walked),
	JOINED(R.string.joined),
	LEFT(R.string.left),
	CLOSED(R.string.closed),
	PUBLISHED(R.string.published),
	UPDATED(R.string.updated),
	READ(R.string.read);

	private int resId;

	EventType(int resId) {
		this.resId = resId;
	}

	public int getId() {
		return resId;
	}
}
