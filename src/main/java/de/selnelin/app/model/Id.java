/*
 * Identity shared by stored entities: id, creation date, source database name, refresh.
 */
package de.selnelin.app.model;

import java.io.Serializable;
import java.util.Date;

public interface Id extends Serializable {
	Long getId();

	Date getCreated();

	String getDb();

	void refresh();
}
