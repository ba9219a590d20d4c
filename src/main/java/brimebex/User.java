package brimebex;

import com.fasterxml.jackson.annotation.JsonFilter;

import de.greenrobot.dao.DaoException;
import de.selnelin.app.model.Downloadable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A user. The logged-in user carries an access token. Uploads keep only the fields that
 * ResponseConverter names.
 */
@JsonFilter("objectFilter")
public class User implements Downloadable, Serializable {

	private Long id;
	private String email;
	private String password;
	private String name;
	private String provider;
	private String accessToken;
	private boolean temporary;
	private String imgS;
	private String imgL;
	private String imgSLocal;
	private String imgLLocal;
	private String province;
	private String rankName;
	private String organization;
	private String orgEmail;
	private String orgUrl;
	private int points;
	private int countRoutes;
	private int countHotspots;
	private boolean showImg;
	private boolean showName;
	private boolean showProvince;
	private Date created;
	private String db;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient UserDao myDao;

	private List<Route> routes;
	private List<Hotspot> hotspots;
	private List<Badge> badges;

	public User() {
	}

	public User(Long id) {
		this.id = id;
	}

	public User(Long id, String email, String password, String name, String provider,
			String accessToken, boolean temporary, String imgS, String imgL, String imgSLocal,
			String imgLLocal, String province, String rankName, String organization,
			String orgEmail, String orgUrl, int points, int countRoutes, int countHotspots,
			boolean showImg, boolean showName, boolean showProvince, Date created, String db) {
		this.id = id;
		this.email = email;
		this.password = password;
		this.name = name;
		this.provider = provider;
		this.accessToken = accessToken;
		this.temporary = temporary;
		this.imgS = imgS;
		this.imgL = imgL;
		this.imgSLocal = imgSLocal;
		this.imgLLocal = imgLLocal;
		this.province = province;
		this.rankName = rankName;
		this.organization = organization;
		this.orgEmail = orgEmail;
		this.orgUrl = orgUrl;
		this.points = points;
		this.countRoutes = countRoutes;
		this.countHotspots = countHotspots;
		this.showImg = showImg;
		this.showName = showName;
		this.showProvince = showProvince;
		this.created = created;
		this.db = db;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getUserDao() : null;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProvider() {
		return this.provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean getTemporary() {
		return this.temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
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

	public String getProvince() {
		return this.province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getRankName() {
		return this.rankName;
	}

	public void setRankName(String rankName) {
		this.rankName = rankName;
	}

	public String getOrganization() {
		return this.organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getOrgEmail() {
		return this.orgEmail;
	}

	public void setOrgEmail(String orgEmail) {
		this.orgEmail = orgEmail;
	}

	public String getOrgUrl() {
		return this.orgUrl;
	}

	public void setOrgUrl(String orgUrl) {
		this.orgUrl = orgUrl;
	}

	public int getPoints() {
		return this.points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public int getCountRoutes() {
		return this.countRoutes;
	}

	public void setCountRoutes(int countRoutes) {
		this.countRoutes = countRoutes;
	}

	public int getCountHotspots() {
		return this.countHotspots;
	}

	public void setCountHotspots(int countHotspots) {
		this.countHotspots = countHotspots;
	}

	public boolean getShowImg() {
		return this.showImg;
	}

	public void setShowImg(boolean showImg) {
		this.showImg = showImg;
	}

	public boolean getShowName() {
		return this.showName;
	}

	public void setShowName(boolean showName) {
		this.showName = showName;
	}

	public boolean getShowProvince() {
		return this.showProvince;
	}

	public void setShowProvince(boolean showProvince) {
		this.showProvince = showProvince;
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

	/** Queried on first access and kept until reset; filled from JSON when the server sends it. */
	public List<Route> getRoutes() {
		if (routes == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			RouteDao targetDao = daoSession.getRouteDao();
			List<Route> routesNew = targetDao._queryUser_Routes(id);
			synchronized (this) {
				if (routes == null) {
					routes = routesNew;
				}
			}
		}
		return routes;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetRoutes() {
		routes = null;
	}

	/** Queried on first access and kept until reset; filled from JSON when the server sends it. */
	public List<Hotspot> getHotspots() {
		if (hotspots == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			HotspotDao targetDao = daoSession.getHotspotDao();
			List<Hotspot> hotspotsNew = targetDao._queryUser_Hotspots(id);
			synchronized (this) {
				if (hotspots == null) {
					hotspots = hotspotsNew;
				}
			}
		}
		return hotspots;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetHotspots() {
		hotspots = null;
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
	 * Badges of this user, linked through users_to_badges, which a to-many relation cannot express.
	 * Filled from JSON or queried on first access.
	 */
	public List<Badge> getBadges() {
		if (badges == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<Badge> badgesNew = daoSession.getBadgeDao().queryRaw(
					"WHERE _id IN (SELECT badge_id FROM users_to_badges WHERE user_id = ?)", id.toString());
			synchronized (this) {
				if (badges == null) {
					badges = badgesNew;
				}
			}
		}
		return badges;
	}

	/** Resets the badges, making the next get call to query for a fresh result. */
	public synchronized void resetBadges() {
		badges = null;
	}

}
