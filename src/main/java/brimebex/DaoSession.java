/*
 * Builds one DAO per entity for a database and hands them out through getters. The constructor
 * first clones each DAO's config from the map DaoMaster supplies and gives it a fresh identity
 * scope of the requested type. It then creates each DAO with that config and this session, and
 * finally registers each DAO under its entity class with the base session. clear empties the
 * identity caches. Entities that keep a session, such as About and Badge, use these getters to
 * find their own DAO.
 */
package brimebex;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * One DAO per entity on one database, each with its own identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One per entity; each holds this session's own identity scope, which clear later empties.
     */
    private final DaoConfig aboutDaoConfig;
    private final DaoConfig areaDaoConfig;
    private final DaoConfig badgeDaoConfig;
    private final DaoConfig categoryDaoConfig;
    private final DaoConfig featureDaoConfig;
    private final DaoConfig groupDaoConfig;
    private final DaoConfig historyEntryDaoConfig;
    private final DaoConfig hotspotDaoConfig;
    private final DaoConfig hotspotFoundDaoConfig;
    private final DaoConfig mediaDaoConfig;
    private final DaoConfig protocolEntryDaoConfig;
    private final DaoConfig questionDaoConfig;
    private final DaoConfig quizQuestionDaoConfig;
    private final DaoConfig routeDaoConfig;
    private final DaoConfig routeDoneDaoConfig;
    private final DaoConfig routeToFeatureDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig userToBadgeDaoConfig;

    /**
     * Created once per session; the getters below always return these same instances.
     */
    private final AboutDao aboutDao;
    private final AreaDao areaDao;
    private final BadgeDao badgeDao;
    private final CategoryDao categoryDao;
    private final FeatureDao featureDao;
    private final GroupDao groupDao;
    private final HistoryEntryDao historyEntryDao;
    private final HotspotDao hotspotDao;
    private final HotspotFoundDao hotspotFoundDao;
    private final MediaDao mediaDao;
    private final ProtocolEntryDao protocolEntryDao;
    private final QuestionDao questionDao;
    private final QuizQuestionDao quizQuestionDao;
    private final RouteDao routeDao;
    private final RouteDoneDao routeDoneDao;
    private final RouteToFeatureDao routeToFeatureDao;
    private final UserDao userDao;
    private final UserToBadgeDao userToBadgeDao;

    /**
     * daoConfigMap must hold an entry for every DAO class used here, as DaoMaster's constructor
     * registers them; a missing entry makes get return null and the clone call throw.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so the identity scope set up next belongs to this session alone; setting it up on
        // the shared config would let sessions from the same DaoMaster share cached entities.
        aboutDaoConfig = daoConfigMap.get(AboutDao.class).clone();
        // With IdentityScopeType.Session this sets up a cache keyed by id; with None no cache is
        // created.
        aboutDaoConfig.initIdentityScope(type);

        areaDaoConfig = daoConfigMap.get(AreaDao.class).clone();
        areaDaoConfig.initIdentityScope(type);

        badgeDaoConfig = daoConfigMap.get(BadgeDao.class).clone();
        badgeDaoConfig.initIdentityScope(type);

        categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
        categoryDaoConfig.initIdentityScope(type);

        featureDaoConfig = daoConfigMap.get(FeatureDao.class).clone();
        featureDaoConfig.initIdentityScope(type);

        groupDaoConfig = daoConfigMap.get(GroupDao.class).clone();
        groupDaoConfig.initIdentityScope(type);

        historyEntryDaoConfig = daoConfigMap.get(HistoryEntryDao.class).clone();
        historyEntryDaoConfig.initIdentityScope(type);

        hotspotDaoConfig = daoConfigMap.get(HotspotDao.class).clone();
        hotspotDaoConfig.initIdentityScope(type);

        hotspotFoundDaoConfig = daoConfigMap.get(HotspotFoundDao.class).clone();
        hotspotFoundDaoConfig.initIdentityScope(type);

        mediaDaoConfig = daoConfigMap.get(MediaDao.class).clone();
        mediaDaoConfig.initIdentityScope(type);

        protocolEntryDaoConfig = daoConfigMap.get(ProtocolEntryDao.class).clone();
        protocolEntryDaoConfig.initIdentityScope(type);

        questionDaoConfig = daoConfigMap.get(QuestionDao.class).clone();
        questionDaoConfig.initIdentityScope(type);

        quizQuestionDaoConfig = daoConfigMap.get(QuizQuestionDao.class).clone();
        quizQuestionDaoConfig.initIdentityScope(type);

        routeDaoConfig = daoConfigMap.get(RouteDao.class).clone();
        routeDaoConfig.initIdentityScope(type);

        routeDoneDaoConfig = daoConfigMap.get(RouteDoneDao.class).clone();
        routeDoneDaoConfig.initIdentityScope(type);

        routeToFeatureDaoConfig = daoConfigMap.get(RouteToFeatureDao.class).clone();
        routeToFeatureDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        userToBadgeDaoConfig = daoConfigMap.get(UserToBadgeDao.class).clone();
        // All eighteen configs get the one type passed in, so the entities of a single session
        // never mix scope types.
        userToBadgeDaoConfig.initIdentityScope(type);

        // DAOs are created only after all configs are ready, because each constructor takes its
        // config. Passing this lets AboutDao and BadgeDao attach the session to the entities they
        // load.
        aboutDao = new AboutDao(aboutDaoConfig, this);
        areaDao = new AreaDao(areaDaoConfig, this);
        badgeDao = new BadgeDao(badgeDaoConfig, this);
        categoryDao = new CategoryDao(categoryDaoConfig, this);
        featureDao = new FeatureDao(featureDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        historyEntryDao = new HistoryEntryDao(historyEntryDaoConfig, this);
        hotspotDao = new HotspotDao(hotspotDaoConfig, this);
        hotspotFoundDao = new HotspotFoundDao(hotspotFoundDaoConfig, this);
        mediaDao = new MediaDao(mediaDaoConfig, this);
        protocolEntryDao = new ProtocolEntryDao(protocolEntryDaoConfig, this);
        questionDao = new QuestionDao(questionDaoConfig, this);
        quizQuestionDao = new QuizQuestionDao(quizQuestionDaoConfig, this);
        routeDao = new RouteDao(routeDaoConfig, this);
        routeDoneDao = new RouteDoneDao(routeDoneDaoConfig, this);
        routeToFeatureDao = new RouteToFeatureDao(routeToFeatureDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        userToBadgeDao = new UserToBadgeDao(userToBadgeDaoConfig, this);

        // Maps each entity class to its DAO, so the base session's generic methods, given only an
        // entity or its class, can pick the right DAO.
        registerDao(About.class, aboutDao);
        registerDao(Area.class, areaDao);
        registerDao(Badge.class, badgeDao);
        registerDao(Category.class, categoryDao);
        registerDao(Feature.class, featureDao);
        registerDao(Group.class, groupDao);
        registerDao(HistoryEntry.class, historyEntryDao);
        registerDao(Hotspot.class, hotspotDao);
        registerDao(HotspotFound.class, hotspotFoundDao);
        registerDao(Media.class, mediaDao);
        registerDao(ProtocolEntry.class, protocolEntryDao);
        registerDao(Question.class, questionDao);
        registerDao(QuizQuestion.class, quizQuestionDao);
        registerDao(Route.class, routeDao);
        registerDao(RouteDone.class, routeDoneDao);
        registerDao(RouteToFeature.class, routeToFeatureDao);
        registerDao(User.class, userDao);
        registerDao(UserToBadge.class, userToBadgeDao);
    }
    
    /**
     * Drops cached entities from every identity scope, so later loads read current rows; objects
     * already held by callers keep their field values.
     */
    public void clear() {
        aboutDaoConfig.getIdentityScope().clear();
        areaDaoConfig.getIdentityScope().clear();
        badgeDaoConfig.getIdentityScope().clear();
        categoryDaoConfig.getIdentityScope().clear();
        featureDaoConfig.getIdentityScope().clear();
        groupDaoConfig.getIdentityScope().clear();
        historyEntryDaoConfig.getIdentityScope().clear();
        hotspotDaoConfig.getIdentityScope().clear();
        hotspotFoundDaoConfig.getIdentityScope().clear();
        mediaDaoConfig.getIdentityScope().clear();
        protocolEntryDaoConfig.getIdentityScope().clear();
        questionDaoConfig.getIdentityScope().clear();
        quizQuestionDaoConfig.getIdentityScope().clear();
        routeDaoConfig.getIdentityScope().clear();
        routeDoneDaoConfig.getIdentityScope().clear();
        routeToFeatureDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        userToBadgeDaoConfig.getIdentityScope().clear();
    }

    /**
     * About.__setDaoSession calls this to find the DAO behind its delete, update and refresh.
     */
    public AboutDao getAboutDao() {
        return aboutDao;
    }

    /**
     * Area entities keep no session, so code that saves or loads them fetches this DAO from the
     * session.
     */
    public AreaDao getAreaDao() {
        return areaDao;
    }

    /**
     * Used in the same way by Badge.__setDaoSession.
     */
    public BadgeDao getBadgeDao() {
        return badgeDao;
    }

    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

    public FeatureDao getFeatureDao() {
        return featureDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public HistoryEntryDao getHistoryEntryDao() {
        return historyEntryDao;
    }

    public HotspotDao getHotspotDao() {
        return hotspotDao;
    }

    public HotspotFoundDao getHotspotFoundDao() {
        return hotspotFoundDao;
    }

    public MediaDao getMediaDao() {
        return mediaDao;
    }

    public ProtocolEntryDao getProtocolEntryDao() {
        return protocolEntryDao;
    }

    public QuestionDao getQuestionDao() {
        return questionDao;
    }

    public QuizQuestionDao getQuizQuestionDao() {
        return quizQuestionDao;
    }

    public RouteDao getRouteDao() {
        return routeDao;
    }

    public RouteDoneDao getRouteDoneDao() {
        return routeDoneDao;
    }

    public RouteToFeatureDao getRouteToFeatureDao() {
        return routeToFeatureDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public UserToBadgeDao getUserToBadgeDao() {
        return userToBadgeDao;
    }
}
