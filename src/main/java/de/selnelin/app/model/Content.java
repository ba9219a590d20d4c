/*
 * Identified item that exposes a title and a description.
 */
package de.selnelin.app.model;

public interface Content extends Id {
    String getTitle();

    String getDescription();
}
