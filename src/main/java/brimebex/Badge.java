package brimebex;

import de.greenrobot.dao.DaoException;
import de.selnelin.app.model.Id;

import java.io.Serializable;
import java.util.Date;

/**
 * A badge a user can be awarded.
 */
public class Badge implements Id, Serializable {

	private Long id;
	private String name;
	private String description;
	private String imgS;
	private String imgL;
	private Date created;
	private String db;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient BadgeDao myDao;

	public Badge() {
	}

	public Badge(Long id) {
		this.id = id;
	}

	public Badge(Long id, String name, String description, String imgS, String imgL, Date created,
			String db) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.imgS = imgS;
		this.imgL = imgL;
		this.created = created;
		this.db = db;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getBadgeDao() : null;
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

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImgS() {
		return this.imgS;
	}

	public void setImgS(String imgS) {
		this.imgS = imgS;
	}

	public String getImgL() {
		return this.imgL;
	}

	public void setImgL(String imgL) {
		this.imgL = imgL;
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

}
