package brimebex;

import de.greenrobot.dao.DaoException;
import de.selnelin.app.model.Answerable;

import java.io.Serializable;
import java.util.Date;

/**
 * A quiz question, answered while a hotspot is found.
 */
public class QuizQuestion implements Answerable, Serializable {

	private Long id;
	private String text;
	private String answerCorrect;
	private String answerWrong;
	private String imgS;
	private String imgL;
	private Long infoId;
	private Date created;
	private String db;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient QuizQuestionDao myDao;

	public QuizQuestion() {
	}

	public QuizQuestion(Long id) {
		this.id = id;
	}

	public QuizQuestion(Long id, String text, String answerCorrect, String answerWrong, String imgS,
			String imgL, Long infoId, Date created, String db) {
		this.id = id;
		this.text = text;
		this.answerCorrect = answerCorrect;
		this.answerWrong = answerWrong;
		this.imgS = imgS;
		this.imgL = imgL;
		this.infoId = infoId;
		this.created = created;
		this.db = db;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getQuizQuestionDao() : null;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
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
	public Long getInfoId() {
		return this.infoId;
	}

	public void setInfoId(Long infoId) {
		this.infoId = infoId;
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

	@Override
	public boolean isQuiz() {
		return true;
	}

}
