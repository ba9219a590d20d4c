package brimebex;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.converter.PropertyConverter;
import de.selnelin.app.model.Content;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry of the info pool: a text with an image or a video behind contentLink.
 */
public class Media implements Content, Serializable {

	private Long id;
	private String title;
	private String description;
	private String category;
	private boolean hiddenInPool;
	private int sorting;
	private String contentKey;
	private String contentLink;
	private Type type;
	private Date created;
	private String db;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient MediaDao myDao;

	public Media() {
	}

	public Media(Long id) {
		this.id = id;
	}

	public Media(Long id, String title, String description, String category, boolean hiddenInPool,
			int sorting, String contentKey, String contentLink, Type type, Date created,
			String db) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.category = category;
		this.hiddenInPool = hiddenInPool;
		this.sorting = sorting;
		this.contentKey = contentKey;
		this.contentLink = contentLink;
		this.type = type;
		this.created = created;
		this.db = db;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getMediaDao() : null;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return this.category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean getHiddenInPool() {
		return this.hiddenInPool;
	}

	public void setHiddenInPool(boolean hiddenInPool) {
		this.hiddenInPool = hiddenInPool;
	}

	public int getSorting() {
		return this.sorting;
	}

	public void setSorting(int sorting) {
		this.sorting = sorting;
	}

	public String getContentKey() {
		return this.contentKey;
	}

	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}

	public String getContentLink() {
		return this.contentLink;
	}

	public void setContentLink(String contentLink) {
		this.contentLink = contentLink;
	}

	public Type getType() {
		return this.type;
	}

	public void setType(Type type) {
		this.type = type;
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

	/** Kind of content behind contentLink. */
	public enum Type {
		NONE, IMAGE, VIDEO
	}

	/** Stores a Type by its name. */
	public static class TypeConverter implements PropertyConverter<Type, String> {
		@Override
		public Type convertToEntityProperty(String databaseValue) {
			return Type.valueOf(databaseValue);
		}

		@Override
		public String convertToDatabaseValue(Type entityProperty) {
			return entityProperty.name();
		}
	}

}
