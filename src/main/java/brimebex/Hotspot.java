/*
 * Holds one point of interest as a greenDAO entity, with route, author, upload and publish flags,
 * category, coordinates, address, remote and local image paths, favorite data and timestamps, each
 * read and written by HotspotDao through its getters and setters. When HotspotDao attaches the
 * entity, __setDaoSession stores the session and its HotspotDao, and delete, update and refresh
 * then delegate to that DAO. The class is Serializable, but the session and DAO fields are
 * transient, so a deserialized copy must be attached again before those three calls work. Favorite
 * state is kept only in favoriteCreated.
 */
package brimebex;

import de.greenrobot.dao.DaoException;
import de.selnelin.app.model.Downloadable;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A point of interest of a route. Rows of the hotspots table get the name of their store in db
 * from the triggers of Database.
 */
public class Hotspot implements Downloadable, Serializable {

	/**
	 * A null id lets the table assign one on insert, after which HotspotDao writes the generated
	 * key back here.
	 */
	private Long id;
	private Long routeId;
	private Long routeServerId;
	private Long authorId;
	private String authorName;
	private boolean authorShowName;
	private boolean authorShowProfile;
	private int uploadStatus;
	private boolean queue;
	private boolean publish;
	private boolean published;
	private String title;
	private String description;
	private Long categoryId;
	private String categoryName;
	/**
	 * lat and lon are primitives stored in NOT NULL columns, so an unset coordinate is saved as
	 * 0.0; altitude is a Double and may be null.
	 */
	private double lat;
	private double lon;
	private Double altitude;
	private String zip;
	private String location;
	private String province;
	private String imgS;
	private String imgL;
	private String imgSLocal;
	private String imgLLocal;
	private int favoriteCount;
	/**
	 * Non-null means the hotspot is marked as favorite; isFavorite and setFavorite use only this
	 * field and never change favoriteCount.
	 */
	private Date favoriteCreated;
	private Date created;
	private String db;
	private Date downloaded;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient HotspotDao myDao;

	/** Start and end of a walk are shown as hotspots that are never stored. */
	private boolean fakeHotspot;

	/**
	 * Leaves all fields at Java defaults: null references, false flags, 0 counts and 0.0
	 * coordinates.
	 */
	public Hotspot() {
	}

	public Hotspot(Long id) {
		this.id = id;
	}

	/**
	 * Parameters follow the table's column order, which is the order HotspotDao.readEntity passes
	 * them in, so a new column must be added at the same position in both.
	 */
	public Hotspot(Long id, Long routeId, Long routeServerId, Long authorId, String authorName,
			boolean authorShowName, boolean authorShowProfile, int uploadStatus, boolean queue,
			boolean publish, boolean published, String title, String description, Long categoryId,
			String categoryName, double lat, double lon, Double altitude, String zip,
			String location, String province, String imgS, String imgL, String imgSLocal,
			String imgLLocal, int favoriteCount, Date favoriteCreated, Date created, String db,
			Date downloaded) {
		this.id = id;
		this.routeId = routeId;
		this.routeServerId = routeServerId;
		this.authorId = authorId;
		this.authorName = authorName;
		this.authorShowName = authorShowName;
		this.authorShowProfile = authorShowProfile;
		this.uploadStatus = uploadStatus;
		this.queue = queue;
		this.publish = publish;
		this.published = published;
		this.title = title;
		this.description = description;
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.lat = lat;
		this.lon = lon;
		this.altitude = altitude;
		this.zip = zip;
		this.location = location;
		this.province = province;
		this.imgS = imgS;
		this.imgL = imgL;
		this.imgSLocal = imgSLocal;
		this.imgLLocal = imgLLocal;
		this.favoriteCount = favoriteCount;
		this.favoriteCreated = favoriteCreated;
		this.created = created;
		this.db = db;
		this.downloaded = downloaded;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// Passing null detaches the entity: myDao becomes null, and delete, update and refresh
		// then throw DaoException.
		myDao = daoSession != null ? daoSession.getHotspotDao() : null;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getRouteId() {
		return this.routeId;
	}

	public void setRouteId(Long routeId) {
		this.routeId = routeId;
	}

	public Long getRouteServerId() {
		return this.routeServerId;
	}

	public void setRouteServerId(Long routeServerId) {
		this.routeServerId = routeServerId;
	}

	public Long getAuthorId() {
		return this.authorId;
	}

	public void setAuthorId(Long authorId) {
		this.authorId = authorId;
	}

	public String getAuthorName() {
		return this.authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public boolean getAuthorShowName() {
		return this.authorShowName;
	}

	public void setAuthorShowName(boolean authorShowName) {
		this.authorShowName = authorShowName;
	}

	public boolean getAuthorShowProfile() {
		return this.authorShowProfile;
	}

	public void setAuthorShowProfile(boolean authorShowProfile) {
		this.authorShowProfile = authorShowProfile;
	}

	public int getUploadStatus() {
		return this.uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public boolean getQueue() {
		return this.queue;
	}

	public void setQueue(boolean queue) {
		this.queue = queue;
	}

	public boolean getPublish() {
		return this.publish;
	}

	public void setPublish(boolean publish) {
		this.publish = publish;
	}

	public boolean getPublished() {
		return this.published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getCategoryId() {
		return this.categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return this.categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public double getLat() {
		return this.lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return this.lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public Double getAltitude() {
		return this.altitude;
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public String getZip() {
		return this.zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getLocation() {
		return this.location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getProvince() {
		return this.province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	@Override
	public String getImgS() {
		return this.imgS;
	}

	public void setImgS(String imgS) {
		this.imgS = imgS;
	}

	@Override
	public String getImgL() {
		return this.imgL;
	}

	public void setImgL(String imgL) {
		this.imgL = imgL;
	}

	@Override
	public String getImgSLocal() {
		return this.imgSLocal;
	}

	@Override
	public void setImgSLocal(String imgSLocal) {
		this.imgSLocal = imgSLocal;
	}

	@Override
	public String getImgLLocal() {
		return this.imgLLocal;
	}

	@Override
	public void setImgLLocal(String imgLLocal) {
		this.imgLLocal = imgLLocal;
	}

	public int getFavoriteCount() {
		return this.favoriteCount;
	}

	public void setFavoriteCount(int favoriteCount) {
		this.favoriteCount = favoriteCount;
	}

	public Date getFavoriteCreated() {
		return this.favoriteCreated;
	}

	public void setFavoriteCreated(Date favoriteCreated) {
		this.favoriteCreated = favoriteCreated;
	}

	@Override
	public Date getCreated() {
		return this.created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public String getDb() {
		return this.db;
	}

	public void setDb(String db) {
		this.db = db;
	}

	public Date getDownloaded() {
		return this.downloaded;
	}

	public void setDownloaded(Date downloaded) {
		this.downloaded = downloaded;
	}

	/** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
	public void delete() {
		// Checking first makes a detached or deserialized entity fail with a DaoException rather
		// than a NullPointerException.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.delete(this);
	}

	/** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	/** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
	@Override
	public void refresh() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.refresh(this);
	}

	public boolean isFavorite() {
		return favoriteCreated != null;
	}

	public void setFavorite(boolean isFavorite) {
		// setFavorite(true) stamps the current time, so isFavorite() returns true; calling it
		// again replaces the earlier time, and setFavorite(false) clears it.
		favoriteCreated = (isFavorite ? Calendar.getInstance().getTime() : null);
	}

	public boolean isFakeHotspot() {
		return fakeHotspot;
	}

	public void setFakeHotspot(boolean fakeHotspot) {
		// HotspotDao has no column for this flag, so reloading the entity from the table resets it
		// to false; being non-transient, it does survive Java serialization.
		this.fakeHotspot = fakeHotspot;
	}

}
