/*
 * Declares the server's HTTP endpoints, which Retrofit's RestAdapter turns into calls. Each method
 * maps to a relative URL; most target .php scripts and differ by a fixed "t" query value. Methods
 * whose last argument is an ApiCallback return void and report back asynchronously through success
 * or failure. Methods that return a value block the calling thread and throw RetrofitError on
 * failure. Request and response bodies pass through the adapter's converter, so return types such
 * as Boolean, Long, Route[] or List are parsed from the response.
 */
package de.selnelin.app.retrofit;

import de.selnelin.app.model.HotspotFilter;
import de.selnelin.app.model.RouteFilter;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

import brimebex.About;
import brimebex.Area;
import brimebex.Badge;
import brimebex.Category;
import brimebex.Feature;
import brimebex.Group;
import brimebex.HistoryEntry;
import brimebex.Hotspot;
import brimebex.Media;
import brimebex.ProtocolEntry;
import brimebex.Question;
import brimebex.QuizQuestion;
import brimebex.Route;
import brimebex.User;

/**
 * Methods without a callback do network work on the calling thread, so they must not be called
 * from Android's main thread, which rejects network access.
 */
public interface ApiService {

    /*
     * File download
     */

    @GET("/{path}")
    void getFile(@Path(value = "path", encode = false) String path, ApiCallback<Void> cb);

    /**
     * Both getFile overloads insert the path without URL-encoding, so slashes stay separators:
     * "media/a.jpg" requests "/media/a.jpg". This overload returns the raw Response, and the
     * caller reads its body itself.
     */
    @GET("/{path}")
    Response getFile(@Path(value = "path", encode = false) String path);

    /*
     * test
     */
    @GET("/reachable.php?t=server_reachable&XDEBUG_SESSION_START=xdebug")
    Boolean isServerReachable();

    /*
     * Login
     */

    @POST("/login_standard.php?t=login&XDEBUG_SESSION_START=xdebug")
    @FormUrlEncoded
    void doStandardLogin(@Field("email") String email, @Field("password") String password, ApiCallback<User> cb);

    /**
     * The form-encoded calls send their fields as an application/x-www-form-urlencoded body, with
     * the long written in decimal.
     */
    @POST("/login_standard.php?t=register&XDEBUG_SESSION_START=xdebug")
    @FormUrlEncoded
    void registerUser(@Field("email") String email, @Field("password") String password, @Field("temporary_user_id") long temporaryUserId, ApiCallback<User> cb);

    @POST("/login_standard.php?t=reset_password&XDEBUG_SESSION_START=xdebug")
    @Multipart
    void recoverPassword(@Part("email") String email, ApiCallback<Void> cb);

    /**
     * The code argument is sent under the part name "recovery_password"; part names need not match
     * parameter names.
     */
    @POST("/login_standard.php?t=reset_password2&XDEBUG_SESSION_START=xdebug")
    @Multipart
    void recoverPassword2(@Part("email") String email, @Part("new_password") String newPassword, @Part("recovery_password") String code, ApiCallback<Void> cb);

    /**
     * A parameterless GET; the User passed to the callback is parsed from the response body.
     */
    @GET("/login_standard.php?t=create_temporary_user&XDEBUG_SESSION_START=xdebug")
    void createTemporaryUser(ApiCallback<User> cb);

    /**
     * The User part is not a String, so Retrofit passes it to the converter; with
     * ResponseConverter only id, img_l, img_s, email, name and temporary are sent.
     */
    @POST("/login_facebook.php?XDEBUG_SESSION_START=xdebug")
    @Multipart
    void doFacebookLogin(@Part("user") User user, @Part("token") String token, ApiCallback<User> cb);

    /**
     * Same shape as the Facebook login and differs only in the script path.
     */
    @POST("/login_google.php?XDEBUG_SESSION_START=xdebug")
    @Multipart
    void doGoogleLogin(@Part("user") User user, @Part("token") String token, ApiCallback<User> cb);

    /*
     * Data download
     */

    @GET("/about.php?t=all&XDEBUG_SESSION_START=xdebug")
    void getAboutPool(ApiCallback<About[]> cb);

    @GET("/badges.php?t=all&XDEBUG_SESSION_START=xdebug")
    void getBadges(ApiCallback<Badge[]> cb);

    @GET("/areas.php?t=all")
    void getAreas(ApiCallback<Area[]> cb);

    /**
     * The filter becomes the entire request body; through ResponseConverter it is written as
     * unfiltered Jackson JSON.
     */
    @POST("/hotspots.php?t=get&XDEBUG_SESSION_START=xdebug")
    void getHotspots(@Body HotspotFilter filter, ApiCallback<Hotspot[]> cb);

    /**
     * Same body handling as getHotspots, with a RouteFilter.
     */
    @POST("/routes.php?t=get&XDEBUG_SESSION_START=xdebug")
    void getRoutes(@Body RouteFilter filter, ApiCallback<Route[]> cb);

    @GET("/infopool.php?t=all&XDEBUG_SESSION_START=xdebug")
    void getInfoPool(ApiCallback<Media[]> cb);

    /**
     * Query values are appended after the fixed query: id 7 and favId 3 add
     * "&route_id=7&user_fav_id=3".
     */
    @GET("/routes.php?t=get_route_expanded&XDEBUG_SESSION_START=xdebug")
    void getRoute(@Query("route_id") long id, @Query("user_fav_id") long favId, ApiCallback<Route> cb);

    /**
     * Blocking twin of the callback getRoute on the same URL; it returns the parsed Route or
     * throws.
     */
    @GET("/routes.php?t=get_route_expanded&XDEBUG_SESSION_START=xdebug")
    Route getRoute(@Query("route_id") long id, @Query("user_fav_id") long favId);

    /**
     * Same query shape as getRoute, keyed by hotspot_id.
     */
    @GET("/hotspots.php?t=get_hotspot&XDEBUG_SESSION_START=xdebug")
    void getHotspot(@Query("hotspot_id") long id, @Query("user_fav_id") long favId, ApiCallback<Hotspot> cb);

    /*
     * Update
     */

    @GET("/users.php?t=get_user_expanded&XDEBUG_SESSION_START=xdebug")
    void getUser(@Query("user_id") long id, @Query("user_fav_id") long userFavId, ApiCallback<User> cb);

    @POST("/users.php?t=update&XDEBUG_SESSION_START=xdebug")
    @Multipart
    void updateUser(@Part("user_id") long userId, @Part("name") String name, @Part("location") String location, @Part("img") String img, @Part("info_read") Boolean infoRead, ApiCallback<User> cb);

    /**
     * Blocking call; each of the six flags goes out as its own part, and the Boolean result is
     * parsed from the response body.
     */
    @POST("/users.php?t=update_preferences&XDEBUG_SESSION_START=xdebug")
    @Multipart
    Boolean updatePreferences(@Part("user_id") long userId, @Part("notify_route_favorite") boolean notifyRouteFav, @Part("notify_hotspot_favorite") boolean notifyHotspotFav, @Part("show_profile") boolean showProfile, @Part("show_name") boolean showName, @Part("show_img") boolean showImg, @Part("show_province") boolean showProvince);

    /**
     * Feature[] is read from properties.php.
     */
    @GET("/properties.php?t=all")
    void getFeatures(ApiCallback<Feature[]> cb);

    @GET("/hotspot_categories.php?t=all")
    void getCategories(ApiCallback<Category[]> cb);

    /**
     * All four values travel as separate parts; os is free text.
     */
    @POST("/push_register.php?XDEBUG_SESSION_START=xdebug")
    @Multipart
    void pushRegister(@Part("token") String token, @Part("user_id") long userId, @Part("device_id") String deviceId, @Part("os") String os, ApiCallback<Void> cb);

    /**
     * The registration is named only by user and device; no token is sent.
     */
    @POST("/push_unRegister.php?XDEBUG_SESSION_START=xdebug")
    @Multipart
    void pushUnRegister(@Part("user_id") long userId, @Part("device_id") String deviceId, ApiCallback<Void> cb);

    /*
     * Update user data
     */

    @GET("/hotspots.php?t=favorite&XDEBUG_SESSION_START=xdebug")
    void setHotspotAsFavorite(@Query("user_id") long userId, @Query("hotspot_id") long hotspotId, @Query("favorite") boolean favorite, ApiCallback<Boolean> cb);

    /**
     * The flag goes out as "true" or "false", so one call both sets and clears a favourite, for
     * example "&favorite=false".
     */
    @GET("/routes.php?t=favorite&XDEBUG_SESSION_START=xdebug")
    void setRouteAsFavorite(@Query("user_id") long userId, @Query("route_id") long routeId, @Query("favorite") boolean favorite, ApiCallback<Boolean> cb);

    @GET("/groups.php?t=get&XDEBUG_SESSION_START=xdebug")
    void getGroups(@Query("user_id") long userId, ApiCallback<Group[]> cb);

    /**
     * The join code is sent as a URL-encoded query value.
     */
    @GET("/groups.php?t=join&XDEBUG_SESSION_START=xdebug")
    void joinGroup(@Query("user_id") long userId, @Query("code") String code, ApiCallback<Void> cb);

    @GET("/groups.php?t=leave&XDEBUG_SESSION_START=xdebug")
    void leaveGroup(@Query("user_id") long userId, @Query("group_id") long groupId, ApiCallback<Void> cb);

    /**
     * Only the group id is sent, with no user id.
     */
    @GET("/groups.php?t=close&XDEBUG_SESSION_START=xdebug")
    void closeGroup(@Query("group_id") long groupId, ApiCallback<Void> cb);

    @GET("/users.php?t=get_for_group&XDEBUG_SESSION_START=xdebug")
    void getMembers(@Query("group_id") long groupId, ApiCallback<User[]> cb);

    /**
     * Blocking call; the Boolean comes from the response body.
     */
    @GET("/routes.php?t=upload_completed&XDEBUG_SESSION_START=xdebug")
    Boolean markAsUploaded(@Query("route_id") long id);

    /**
     * Unlike the other route calls, routeId is a String here and is sent as query text.
     */
    @GET("/routes.php?t=delete&XDEBUG_SESSION_START=xdebug")
    Boolean deleteRoute(@Query("route_id") String routeId, @Query("user_id") long userId);

    @POST("/routes.php?t=publish&XDEBUG_SESSION_START=xdebug")
    void publishRoute(@Query("route_id") long routeId, ApiCallback<Void> cb);

    @GET("/history.php?t=all&XDEBUG_SESSION_START=xdebug")
    void getHistory(@Query("user_id") long userId, ApiCallback<HistoryEntry[]> cb);

    @GET("/protocol.php?t=all&XDEBUG_SESSION_START=xdebug")
    void getProtocol(@Query("user_id") long userId, ApiCallback<ProtocolEntry[]> cb);

    @GET("/questions.php?t=get_quiz&XDEBUG_SESSION_START=xdebug")
    void getQuizQuestions(ApiCallback<QuizQuestion[]> cb);

    /**
     * Returns a List instead of an array; ResponseConverter builds it from the generic return
     * type, so the elements are parsed as Hotspot.
     */
    @GET("/routes.php?t=new_hotspots&XDEBUG_SESSION_START=xdebug")
    List<Hotspot> getNewHotspots(@Query("route_id") long id, @Query("timestamp") long timestamp);

    /**
     * Same request shape as getNewHotspots, parsed into Question elements.
     */
    @GET("/routes.php?t=new_questions&XDEBUG_SESSION_START=xdebug")
    List<Question> getNewQuestions(@Query("route_id") long id, @Query("timestamp") long timestamp);

    /*
     * Upload
     */

    @POST("/routes.php?t=new&XDEBUG_SESSION_START=xdebug")
    @Multipart
    Long postNewRoute(@Part("route") Route route, @Part("image") String filename, @Part("track") String track);

    /**
     * Declared Void, so through ResponseConverter the body is not read and null comes back;
     * failures still surface as a thrown RetrofitError.
     */
    @POST("/routes.php?t=done&XDEBUG_SESSION_START=xdebug")
    @Multipart
    Void postDoneRoute(@Part("route_id") long routeId, @Part("user_id") long userId, @Part("duration") long duration, @Part("length") long trackLength);

    /**
     * imageFile is a String, so the part carries text and not image bytes.
     */
    @POST("/hotspots.php?t=new&XDEBUG_SESSION_START=xdebug")
    @Multipart
    Long postNewHotspot(@Part("hotspot") Hotspot newHotspot, @Part("image") String imageFile);

    /**
     * postFound and postInfoRead send the same three long parts to different scripts.
     */
    @POST("/hotspots.php?t=found&XDEBUG_SESSION_START=xdebug")
    @Multipart
    Boolean postFound(@Part("hotspot_id") long hotspotId, @Part("user_id") long userId, @Part("timestamp") long timestamp);

    @POST("/infopool.php?t=read&XDEBUG_SESSION_START=xdebug")
    @Multipart
    Boolean postInfoRead(@Part("info_id") long infoId, @Part("user_id") long userId, @Part("timestamp") long timestamp);

    @POST("/questions.php?t=new&XDEBUG_SESSION_START=xdebug")
    @Multipart
    Long postNewQuestion(@Part("question") Question newQuestion, @Part("image") String imageFile);

    /**
     * postAnswered and postQuizAnswered send identical parts and differ only in the "t" value.
     */
    @POST("/questions.php?t=answered&XDEBUG_SESSION_START=xdebug")
    @Multipart
    Boolean postAnswered(@Part("question_id") long questionId, @Part("user_id") long userId, @Part("timestamp") long timestamp);

    @POST("/questions.php?t=answered_quiz&XDEBUG_SESSION_START=xdebug")
    @Multipart
    Boolean postQuizAnswered(@Part("question_id") long questionId, @Part("user_id") long userId, @Part("timestamp") long timestamp);

    /**
     * Through ResponseConverter the Group part is sent without its "route" property.
     */
    @POST("/groups.php?t=new&XDEBUG_SESSION_START=xdebug")
    @Multipart
    Long postNewGroup(@Part("group") Group newGroup, @Part("image") String imageFile);

    /**
     * Despite its name, this is a GET with query values and no body.
     */
    @GET("/badges.php?t=award&XDEBUG_SESSION_START=xdebug")
    Boolean postBadgeAwarded(@Query("badge_id") long badgeId, @Query("user_id") long userId);
}
