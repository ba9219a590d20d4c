package brimebex;

import de.greenrobot.dao.DaoException;
import de.selnelin.app.R;
import de.selnelin.app.model.Id;

import java.io.Serializable;
import java.util.Date;

/**
 * A property a route can have. Routes are linked to features through routes_to_features.
 */
public class Feature implements Id, Serializable {

	private Long id;
	private String name;
	private Date created;
	private String db;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient FeatureDao myDao;

	public Feature() {
	}

	public Feature(Long id) {
		this.id = id;
	}

	public Feature(Long id, String name, Date created, String db) {
		this.id = id;
		this.name = name;
		this.created = created;
		this.db = db;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getFeatureDao() : null;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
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

	/** Drawable shown for the feature. */
	public int getIconId() {
		return R.drawable.ic_feature;
	}

	/** Features are equal by id, so a list of features finds one loaded elsewhere. */
	@Override
	public boolean equals(Object o) {
		return o instanceof Feature && id != null && id.equals(((Feature) o).id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

}
