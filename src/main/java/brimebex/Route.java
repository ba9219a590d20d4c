/*
 * Holds one route's stored metadata and links it to its related data. Hotspots, questions and
 * features are loaded lazily through a DAO session, and track data is read through Persistence.
 * __setDaoSession must be called with a non-null session before the relation getters or delete,
 * update or refresh are used; otherwise they throw DaoException. The status field is an int, and
 * the predicates at the end of the class each test one exact value of it. favoriteCreated and
 * routeData double as the favorite flag and the placeholder marker.
 */
package brimebex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.greenrobot.dao.DaoException;
import de.selnelin.app.model.Downloadable;
import de.selnelin.app.model.Id;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Jackson writes this class through the filter registered under the id "objectFilter", so the
 * ObjectMapper in use must supply a filter provider with that id or serialization fails.
 */
@JsonFilter("objectFilter")
public class Route implements Downloadable, Id, Serializable {

	
	/**
	 * Sentinel that setPlaceholder stores in routeData and that isPlaceholder compares against.
	 */
	private static final String PLACEHOLDER = "placeholder";
	private Long id;
	private Long authorId;
	private Long serverId;
	private Long copyId;
	/**
	 * Read only by the predicates at the end of the class; values 0 to 5 each satisfy exactly one
	 * predicate, and any other value satisfies none.
	 */
	private int status;
	private String title;
	private String description;
	private String imgS;
	private String imgL;
	private String imgSLocal;
	private String imgLLocal;
	private Long areaId;
	private String areaTitle;
	/**
	 * Along with length, this feeds getSpeed, which divides duration by 3600 and length by 1000.
	 */
	private int duration;
	private int length;
	private int rise;
	private double startLat;
	private double endLat;
	private double startLon;
	private double endLon;
	private String zip;
	private String location;
	private String province;
	private String authorName;
	private String routeData;
	private String tilesFile;
	private int doneLength;
	private int doneDuration;
	private int favoriteCount;
	private int hotspotCount;
	private int points;
	private boolean published;
	/**
	 * Chooses whether getTrackRaw and hasDownloadedTrack read the offline track or the cached one.
	 */
	private boolean offline;
	private long lastOfflineUpdate;
	private Date doneDate;
	private Date tilesFileCreated;
	/**
	 * Also serves as the favorite flag: isFavorite is true exactly when this is non-null.
	 */
	private Date favoriteCreated;
	private Date created;
	private String db;
	private Date downloaded;

	/** Used for active entity operations. */
	private transient RouteDao myDao;

    /**
     * A null value means the list has not been loaded yet; getHotspots fills it on first use, and
     * resetHotspots sets it back to null.
     */
    private List<Hotspot> hotspots;
    private List<Question> questions;
	/**
	 * Transient, like myDao, so a deserialized copy has no session and its lazy getters throw
	 * until __setDaoSession is called again.
	 */
	private transient DaoSession daoSession;
	
	/** used when loading route data */ 
	@JsonProperty("properties")
	private List<Feature> features;

	public Route() {
	}

	public Route(Long id) {
		this.id = id;
	}

	public Route(Long id, Long authorId, Long serverId, Long copyId,
			int status, String title, String description, String imgS,
			String imgL, String imgSLocal, String imgLLocal, Long areaId,
			String areaTitle, int duration, int length, int rise,
			double startLat, double endLat, double startLon, double endLon,
			String zip, String location, String province, String authorName,
			String routeData, String tilesFile, int doneLength,
			int doneDuration, int favoriteCount, int hotspotCount, int points,
			boolean published, boolean offline, long lastOfflineUpdate,
			Date doneDate, Date tilesFileCreated, Date favoriteCreated,
			Date created, String db, Date downloaded) {
		// Assigns every persisted column in declaration order; the relation lists and the session
		// stay null.
		super();
		this.id = id;
		this.authorId = authorId;
		this.serverId = serverId;
		this.copyId = copyId;
		this.status = status;
		this.title = title;
		this.description = description;
		this.imgS = imgS;
		this.imgL = imgL;
		this.imgSLocal = imgSLocal;
		this.imgLLocal = imgLLocal;
		this.areaId = areaId;
		this.areaTitle = areaTitle;
		this.duration = duration;
		this.length = length;
		this.rise = rise;
		this.startLat = startLat;
		this.endLat = endLat;
		this.startLon = startLon;
		this.endLon = endLon;
		this.zip = zip;
		this.location = location;
		this.province = province;
		this.authorName = authorName;
		this.routeData = routeData;
		this.tilesFile = tilesFile;
		this.doneLength = doneLength;
		this.doneDuration = doneDuration;
		this.favoriteCount = favoriteCount;
		this.hotspotCount = hotspotCount;
		this.points = points;
		this.published = published;
		this.offline = offline;
		this.lastOfflineUpdate = lastOfflineUpdate;
		this.doneDate = doneDate;
		this.tilesFileCreated = tilesFileCreated;
		this.favoriteCreated = favoriteCreated;
		this.created = created;
		this.db = db;
		this.downloaded = downloaded;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// Passing null detaches the entity, so delete, update and refresh throw from then on.
		myDao = daoSession != null ? daoSession.getRouteDao() : null;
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

	public Long getServerId() {
		return this.serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public Long getCopyId() {
		return this.copyId;
	}

	public void setCopyId(Long copyId) {
		this.copyId = copyId;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	/**
	 * Returns the local file name of the downloaded image or null if it is not downloaded.
	 */
	@Override
	public String getImgSLocal() {
		return this.imgSLocal;
	}

	@Override
	public void setImgSLocal(String imgSLocal) {
		this.imgSLocal = imgSLocal;
	}

	/**
	 * Returns the local file name of the downloaded image or null if it is not downloaded.
	 */
	@Override
	public String getImgLLocal() {
		return this.imgLLocal;
	}

	@Override
	public void setImgLLocal(String imgLLocal) {
		this.imgLLocal = imgLLocal;
	}

	public Long getAreaId() {
		return this.areaId;
	}

	public void setAreaId(Long areaId) {
		this.areaId = areaId;
	}

	public String getAreaTitle() {
		return this.areaTitle;
	}

	public void setAreaTitle(String areaTitle) {
		this.areaTitle = areaTitle;
	}

	public int getDuration() {
		return this.duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getLength() {
		return this.length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getRise() {
		return this.rise;
	}

	public void setRise(int rise) {
		this.rise = rise;
	}

	public double getStartLat() {
		return this.startLat;
	}

	public void setStartLat(double startLat) {
		this.startLat = startLat;
	}

	public double getEndLat() {
		return this.endLat;
	}

	public void setEndLat(double endLat) {
		this.endLat = endLat;
	}

	public double getStartLon() {
		return this.startLon;
	}

	public void setStartLon(double startLon) {
		this.startLon = startLon;
	}

	public double getEndLon() {
		return this.endLon;
	}

	public void setEndLon(double endLon) {
		this.endLon = endLon;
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

	public String getAuthorName() {
		return this.authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getRouteData() {
		return this.routeData;
	}

	public void setRouteData(String routeData) {
		this.routeData = routeData;
	}

	public String getTilesFile() {
		return this.tilesFile;
	}

	public void setTilesFile(String tilesFile) {
		this.tilesFile = tilesFile;
	}

	public int getDoneLength() {
		return this.doneLength;
	}

	public void setDoneLength(int doneLength) {
		this.doneLength = doneLength;
	}

	public int getDoneDuration() {
		return this.doneDuration;
	}

	public void setDoneDuration(int doneDuration) {
		this.doneDuration = doneDuration;
	}

	public int getFavoriteCount() {
		return this.favoriteCount;
	}

	public void setFavoriteCount(int favoriteCount) {
		this.favoriteCount = favoriteCount;
	}

	public int getHotspotCount() {
		return this.hotspotCount;
	}

	public void setHotspotCount(int hotspotCount) {
		this.hotspotCount = hotspotCount;
	}

	public int getPoints() {
		return this.points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public boolean getPublished() {
		return this.published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public boolean getOffline() {
		return this.offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public long getLastOfflineUpdate() {
		return this.lastOfflineUpdate;
	}

	public void setLastOfflineUpdate(long lastOfflineUpdate) {
		this.lastOfflineUpdate = lastOfflineUpdate;
	}

	public Date getDoneDate() {
		return this.doneDate;
	}

	public void setDoneDate(Date doneDate) {
		this.doneDate = doneDate;
	}

	public Date getTilesFileCreated() {
		return this.tilesFileCreated;
	}

	public void setTilesFileCreated(Date tilesFileCreated) {
		this.tilesFileCreated = tilesFileCreated;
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

	public List<Hotspot> getHotspots() {
		// The list is fetched only once; later calls return the cached list until resetHotspots
		// clears it.
		if (hotspots == null) {
			// A detached entity cannot load relations, so this fails fast instead of returning an
			// empty list.
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			HotspotDao targetDao = daoSession.getHotspotDao();
			// The query runs outside the lock, so two threads can both run it.
			List<Hotspot> hotspotsNew = targetDao._queryRoute_Hotspots(id);
			synchronized (this) {
				// The re-check keeps whichever list was stored first; a racing caller's own result
				// is dropped and never stored.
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

	public List<Question> getQuestions() {
		// Follows the same lazy, double-checked pattern as getHotspots, using QuestionDao and the
		// route's id.
		if (questions == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			QuestionDao targetDao = daoSession.getQuestionDao();
			List<Question> questionsNew = targetDao._queryRoute_Questions(id);
			synchronized (this) {
				if (questions == null) {
					questions = questionsNew;
				}
			}
		}
		return questions;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetQuestions() {
		questions = null;
	}

	/** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
	public void delete() {
		// myDao is null until __setDaoSession supplies a session, and again after a null session
		// is passed.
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
		// Derives the flag from the timestamp instead of storing a separate boolean.
		return favoriteCreated != null;
	}

	public void setFavorite(boolean isFavorite) {
		// Each call with true stamps the current time again, so re-marking a route moves its
		// favorite time; false clears it.
		favoriteCreated = (isFavorite ? Calendar.getInstance().getTime() : null);
	}

	public List<Feature> getFeatures() {
		// Loaded once from the link table and cached, unless Jackson has already set the list from
		// JSON.
		if (features == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			
			SQLiteDatabase db = daoSession.getDatabase();
			
			Map<Long, Feature> fMap = new HashMap<Long, Feature>();
			
			// Joins features to routes_to_features on this route's id; getId().toString() throws
			// NullPointerException when the id is null, for example before the route has been
			// inserted.
			Cursor c = db.rawQuery("SELECT F._id, F.name FROM features F, routes_to_features RF " +
					"WHERE F._id = RF.feature_id AND RF.route_id = ?", new String[] {getId().toString()});
			while (c.moveToNext()) {
				Feature f = new Feature();
				f.setId(c.getLong(0));
				f.setName(c.getString(1));
				// Keying by feature id collapses duplicate link rows, so each feature appears
				// once.
				fMap.put(f.getId(), f);
			}
			c.close();
			
			synchronized (this) {
				if (features == null) {
					// The list follows HashMap iteration order, not the query's row order.
					features = new ArrayList<Feature>(fMap.values());
				}
			}
		}
		return features;
	}
	
	public boolean hasWalkedTrack() {
		return Persistence.existsWalkedTrackForRoute(this);
	}
	
	public boolean hasDownloadedTrack() {
		// The offline flag picks which store to check, and getTrackRaw reads from that same store
		// when not walking a new track.
		return getOffline() ? Persistence.existsOfflineTrackForRoute(this) : Persistence.existsCachedTrackForRoute(this);
	}

	/**
	 * Returns null rather than an empty array when no track exists for the selected source.
	 */
	public Location[] getTrack(WalkMode walkMode) {
		String raw = getTrackRaw(walkMode);
		return raw != null ? Persistence.toLocations(raw) : null;
	}

	/**
	 * WalkMode.NEW reads the walked track; every other mode reads the offline or cached track,
	 * depending on getOffline.
	 */
	public String getTrackRaw(WalkMode walkMode) {
		try {
			String trackRaw = null;
			if (walkMode == WalkMode.NEW) {
				// Checking existence first makes a missing file yield null instead of an
				// IOException.
				if (Persistence.existsWalkedTrackForRoute(this)) {
					trackRaw = Persistence.getWalkedTrack(this);
				}
			} else {
				if (getOffline()) {
					if (Persistence.existsOfflineTrackForRoute(this)) {
						trackRaw = Persistence.getOfflineTrack(this);
					}
				} else {
					if (Persistence.existsCachedTrackForRoute(this)) {
						trackRaw = Persistence.getCachedTrack(this);
					}
				}
			}
			return trackRaw;
		} catch (IOException ex) {
			// Wraps the IOException in an unchecked exception, so callers need no try block but a
			// read failure still propagates.
			throw new RuntimeException(ex);
		}
	}

	public boolean isPlaceholder() {
		// A null routeData counts as not a placeholder instead of throwing.
		return getRouteData() != null && getRouteData().equals(PLACEHOLDER);
	}

	public Route setPlaceholder() {
		// Overwrites any existing route data; the route is returned so calls can be chained.
		setRouteData(PLACEHOLDER);
		return this;
	}
	
	public String getSpeed() {
		// Converts length/1000 and duration/3600 with double division; for example, length 5000
		// and duration 1800 give 5.0/0.5 = 10.0, formatted as "10.00".
		double speed = length/1000.0 / (duration/3600.0);
		// A duration of 0 gives Infinity, or NaN when length is also 0, and both show as "---";
		// String.format uses the default locale, so the decimal separator can be a comma.
		return Double.isNaN(speed) || Double.isInfinite(speed) ? 
				"---" : String.format("%.2f", speed);
	}

	/**
	 * Tests the exact value 3; the neighbouring predicates test 4, 5, 2, 1 and 0.
	 */
	public boolean isReadyForUpload() {
		return this.status == 3;
	}

	public boolean isUploading() {
		return this.status == 4;
	}

	public boolean isUploaded() {
		return this.status == 5;
	}

	public boolean isUploadPending() {
		return status == 2;
	}

	public boolean isEditingFinished() {
		return status == 1;
	}

	public boolean isEditing() {
		return status == 0;
	}

}
