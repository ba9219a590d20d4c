/*
 * Holds one question's stored fields, including route ids, upload state, answer texts, position,
 * place names, remote and local image references and timestamps, and exposes parts of them through
 * the Answerable and Downloadable interfaces. An instance becomes an active entity once a
 * DaoSession is set. At that point __setDaoSession takes the QuestionDao from the session, and
 * delete, update and refresh forward to it, each throwing DaoException while no DAO is set. isQuiz
 * answers false for every Question.
 */
package brimebex;

import de.greenrobot.dao.DaoException;
import de.selnelin.app.model.Answerable;
import de.selnelin.app.model.Downloadable;

import java.io.Serializable;
import java.util.Date;

/**
 * A question placed on a route. Rows of the questions table get the name of their store in db
 * from the triggers of Database.
 */
public class Question implements Answerable, Downloadable, Serializable {

	private Long id;
	private Long routeId;
	private Long routeServerId;
	private Long authorId;
	/**
	 * A plain int with no range check here; a new Question starts at 0.
	 */
	private int uploadStatus;
	private boolean queue;
	private boolean publish;
	private String text;
	private String answerCorrect;
	private String answerWrong;
	private Long infoId;
	/**
	 * lat and lon are primitive doubles, so a Question built without them sits at 0.0, 0.0 rather
	 * than having no position.
	 */
	private double lat;
	private double lon;
	private String zip;
	private String location;
	private String province;
	private String imgS;
	private String imgL;
	/**
	 * Local counterparts of imgS and imgL. Their setters override interface methods, while for the
	 * remote image fields only the getters do.
	 */
	private String imgSLocal;
	private String imgLLocal;
	private Date created;
	private String db;
	private Date downloaded;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient QuestionDao myDao;

	/** Set while a walk runs, never stored. */
	private boolean found;

	/**
	 * Leaves every reference field null, the flags false, the numbers zero and no session, so
	 * active operations throw until a session is set.
	 */
	public Question() {
	}

	public Question(Long id) {
		this.id = id;
	}

	/**
	 * Takes every stored field in declaration order, from id to downloaded; found is not a
	 * parameter and starts false.
	 */
	public Question(Long id, Long routeId, Long routeServerId, Long authorId, int uploadStatus,
			boolean queue, boolean publish, String text, String answerCorrect, String answerWrong,
			Long infoId, double lat, double lon, String zip, String location, String province,
			String imgS, String imgL, String imgSLocal, String imgLLocal, Date created, String db,
			Date downloaded) {
		this.id = id;
		this.routeId = routeId;
		this.routeServerId = routeServerId;
		this.authorId = authorId;
		this.uploadStatus = uploadStatus;
		this.queue = queue;
		this.publish = publish;
		this.text = text;
		this.answerCorrect = answerCorrect;
		this.answerWrong = answerWrong;
		this.infoId = infoId;
		this.lat = lat;
		this.lon = lon;
		this.zip = zip;
		this.location = location;
		this.province = province;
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
		// A null session clears myDao as well, detaching the entity again.
		myDao = daoSession != null ? daoSession.getQuestionDao() : null;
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

	public int getUploadStatus() {
		return this.uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	/**
	 * queue and publish are primitive flags that default to false.
	 */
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

	@Override
	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getAnswerCorrect() {
		return this.answerCorrect;
	}

	public void setAnswerCorrect(String answerCorrect) {
		this.answerCorrect = answerCorrect;
	}

	@Override
	public String getAnswerWrong() {
		return this.answerWrong;
	}

	public void setAnswerWrong(String answerWrong) {
		this.answerWrong = answerWrong;
	}

	@Override
	public Long getInfoId() {
		return this.infoId;
	}

	public void setInfoId(Long infoId) {
		this.infoId = infoId;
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
		// Checked before the forward so that a detached Question fails with DaoException instead
		// of a NullPointerException.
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
		// Writes the current field values back to the row that has this entity's id.
		myDao.update(this);
	}

	/** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
	@Override
	public void refresh() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		// Reloads the fields from the row that has this entity's id, replacing any unsaved
		// changes.
		myDao.refresh(this);
	}

	@Override
	public boolean isQuiz() {
		// Constant for this type, so code handling Answerable values sees every Question as not a
		// quiz.
		return false;
	}

	public void setFound(boolean found) {
		this.found = found;
	}

}
