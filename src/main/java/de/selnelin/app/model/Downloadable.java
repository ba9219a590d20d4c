package de.selnelin.app.model;

/**
 * Item with remote small and large image paths and local copies of them.
 */
public interface Downloadable extends Id {
    String getImgS();

    String getImgL();

    String getImgSLocal();

    String getImgLLocal();

    void setImgSLocal(String path);

    void setImgLLocal(String path);
}
