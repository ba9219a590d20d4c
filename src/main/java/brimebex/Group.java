/*
 * Holds one row of the groups table, mirroring the 19 columns GroupDao reads and writes, plus a
 * Route linked through routeId and loaded on demand. GroupDao.attachEntity hands it a DaoSession,
 * which backs delete, update and refresh and supplies the RouteDao that getRoute loads from.
 * getRoute and setRoute keep route, routeId and route__resolvedKey in step, so a changed routeId
 * leads to a fresh load. The placeholder flag is not one of the stored columns.
 */
package brimebex;

import com.fasterxml.jackson.annotation.JsonFilter;

import de.greenrobot.dao.DaoException;
import de.selnelin.app.model.Downloadable;
import de.selnelin.app.model.WalkMode;

import java.io.Serializable;
import java.util.Date;

/**
 * A group walking one route in a walk mode. Uploads leave out the route.
 */
@JsonFilter("objectFilter")
public class Group implements Downloadable, Serializable {

	private Long id;
	private Long authorId;
	private String authorName;
	private String title;
	private String code;
	private int memberCount;
	private int mode;
	private Long routeId;
	private Long copyRouteId;
	private Long routeServerId;
	private int uploadStatus;
	/**
	 * Primitive, so it defaults to false and GroupDao writes it as 1 or 0, never NULL.
	 */
	private boolean offline;
	private String imgS;
	private String imgL;
	private String imgSLocal;
	private String imgLLocal;
	private Date created;
	private String db;
	private Date downloaded;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient GroupDao myDao;

	/**
	 * Cached result of the last load or setRoute; it matches the current routeId only while
	 * route__resolvedKey equals routeId.
	 */
	private Route route;
	/**
	 * The routeId value route was loaded or set for; while it is null, getRoute performs a lookup.
	 */
	private Long route__resolvedKey;

	/** Shown in the list until the server has the group; never stored. */
	private boolean placeholder;

	public Group() {
	}

	public Group(Long id) {
		this.id = id;
	}

	/**
	 * Argument order matches the column order GroupDao uses when it builds a Group from a cursor
	 * row.
	 */
	public Group(Long id, Long authorId, String authorName, String title, String code,
			int memberCount, int mode, Long routeId, Long copyRouteId, Long routeServerId,
			int uploadStatus, boolean offline, String imgS, String imgL, String imgSLocal,
			String imgLLocal, Date created, String db, Date downloaded) {
		this.id = id;
		this.authorId = authorId;
		this.authorName = authorName;
		this.title = title;
		this.code = code;
		this.memberCount = memberCount;
		this.mode = mode;
		this.routeId = routeId;
		this.copyRouteId = copyRouteId;
		this.routeServerId = routeServerId;
		this.uploadStatus = uploadStatus;
		this.offline = offline;
		this.imgS = imgS;
		this.imgL = imgL;
		this.imgSLocal = imgSLocal;
		this.imgLLocal = imgLLocal;
		this.created = created;
		this.db = db;
		this.downloaded = downloaded;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// A null session leaves myDao null, so delete, update and refresh throw DaoException until
		// a session is set again; both fields are transient, so a Java-deserialized Group is in
		// the same detached state.
		myDao = daoSession != null ? daoSession.getGroupDao() : null;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCode() {
		return this.code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getMemberCount() {
		return this.memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public int getMode() {
		return this.mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public Long getRouteId() {
		return this.routeId;
	}

	public void setRouteId(Long routeId) {
		this.routeId = routeId;
	}

	public Long getCopyRouteId() {
		return this.copyRouteId;
	}

	public void setCopyRouteId(Long copyRouteId) {
		this.copyRouteId = copyRouteId;
	}

	public Long getRouteServerId() {
		return this.routeServerId;
	}

	public void setRouteServerId(Long routeServerId) {
		this.routeServerId = routeServerId;
	}

	public int getUploadStatus() {
		return this.uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public boolean getOffline() {
		return this.offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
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

	/** To-one relationship, resolved on first access. */
	public Route getRoute() {
		Long __key = this.routeId;
		// Reloads whenever routeId has changed since the last resolution. Example: routeId 5 is
		// loaded and cached with key 5; after setRouteId(7) the keys differ and route 7 is loaded.
		// When routeId is null the stored key stays null too, so the lookup runs on every call.
		if (route__resolvedKey == null || !route__resolvedKey.equals(__key)) {
			// Checked only when a load is needed, so a route already resolved is still returned by
			// a detached entity.
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			RouteDao targetDao = daoSession.getRouteDao();
			Route routeNew = targetDao.load(__key);
			// The load runs outside the lock; route and its key are then assigned together under
			// the same monitor setRoute uses, so the pair stays matched.
			synchronized (this) {
				route = routeNew;
				route__resolvedKey = __key;
			}
		}
		return route;
	}

	public void setRoute(Route route) {
		synchronized (this) {
			this.route = route;
			// Setting a route also sets routeId and the cache key, so the next getRoute returns
			// this object without a load; passing null, or a route without id, leaves both null,
			// so the next getRoute runs a lookup.
			routeId = route == null ? null : route.getId();
			route__resolvedKey = routeId;
		}
	}

	/** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
	public void delete() {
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

	/** The walk mode kept as its ordinal in mode. */
	public WalkMode getWalkMode() {
		return WalkMode.valueOf(mode);
	}

	public boolean isPlaceholder() {
		return placeholder;
	}

	/**
	 * Returns this so the flag can be set inline on a new Group; no method clears it.
	 */
	public Group setPlaceholder() {
		placeholder = true;
		return this;
	}

}
