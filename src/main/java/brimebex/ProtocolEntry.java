package brimebex;

import de.greenrobot.dao.DaoException;
import de.selnelin.app.model.EventType;
import de.selnelin.app.model.Id;

import java.io.Serializable;
import java.util.Date;

/**
 * An event that gave the user points. eventType holds the name of an EventType.
 */
public class ProtocolEntry implements Id, Serializable {

	private Long id;
	private String title;
	private String imgS;
	private String eventType;
	private int points;
	private Date created;
	private Date downloaded;
	private String db;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient ProtocolEntryDao myDao;

	public ProtocolEntry() {
	}

	public ProtocolEntry(Long id) {
		this.id = id;
	}

	public ProtocolEntry(Long id, String title, String imgS, String eventType, int points,
			Date created, Date downloaded, String db) {
		this.id = id;
		this.title = title;
		this.imgS = imgS;
		this.eventType = eventType;
		this.points = points;
		this.created = created;
		this.downloaded = downloaded;
		this.db = db;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getProtocolEntryDao() : null;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImgS() {
		return this.imgS;
	}

	public void setImgS(String imgS) {
		this.imgS = imgS;
	}

	public String getEventType() {
		return this.eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public int getPoints() {
		return this.points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	@Override
	public Date getCreated() {
		return this.created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getDownloaded() {
		return this.downloaded;
	}

	public void setDownloaded(Date downloaded) {
		this.downloaded = downloaded;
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

	/**
	 * String resource of the event's label. An event type the app does not know, or none, reads as
	 * UNDEFINED.
	 */
	public int getEventTypeId() {
		for (EventType type : EventType.values()) {
			if (type.name().equals(eventType)) {
				return type.getId();
			}
		}
		return EventType.UNDEFINED.getId();
	}

}
