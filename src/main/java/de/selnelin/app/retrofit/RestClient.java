/*
 * Gives the app one shared ApiService whose calls go through a Retrofit proxy built over OkHttp.
 * The proxy points at AppGlobals.baseUrl, and each request carries the stored user's access token.
 * Most asynchronous methods hand the proxy a ReauthCallback around the caller's callback. When the
 * server reports error code 3, that wrapper runs a standard login with the stored email and
 * password, then repeats the original call with the caller's own callback, so a request is retried
 * at most once. Login, registration, recovery and temporary-user calls, and every synchronous
 * method, go to the proxy unwrapped.
 */
package de.selnelin.app.retrofit;

import com.squareup.okhttp.OkHttpClient;

import de.selnelin.app.model.HotspotFilter;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.RouteFilter;
import de.selnelin.app.util.AppGlobals;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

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
 * Implements ApiService, decorating the generated REST client for Retrofit.
 * Asynchronous calls are wrapped in a {@link ReauthCallback} that logs in
 * again silently and retries the request when the server asks for
 * re-authentication.
 */
public class RestClient implements ApiService {

	/**
	 * Created lazily by getInstance and held for reuse, since nothing else calls the private
	 * constructor.
	 */
	private static RestClient instance;
	/**
	 * Defaults are 2 s to connect and 10 s to read; the constructor overwrites both with 100 when
	 * debugging is on, before they are applied to the HTTP client.
	 */
	private static long connectTimeoutSeconds = 2, readTimeoutSeconds = 10;

	/**
	 * Retrofit-generated implementation of ApiService; every method of this class forwards to it
	 * through getApi.
	 */
	private ApiService api;

	private RestClient() {
		// Full request and response logging is on only while AppGlobals.debugEnabled is set, and
		// responses are decoded by ResponseConverter rather than Retrofit's default converter.
		final RestAdapter.Builder builder = new RestAdapter.Builder()
				.setLogLevel(
						AppGlobals.debugEnabled ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
				.setEndpoint(AppGlobals.baseUrl)
				.setConverter(new ResponseConverter())
				.setRequestInterceptor(new RequestInterceptor() {
					// Runs for each outgoing request, so the header reflects whatever user
					// Persistence holds at the moment that request is built, including a retried
					// one.
					@Override
					public void intercept(final RequestFacade request) {
						// Both checks are needed because there may be no stored user, or a user
						// without a token; in either case the request goes out with no
						// Authorization header.
						if (Persistence.getUser() != null
								&& Persistence.getUser().getAccessToken() != null) {
							// The token is sent as the whole header value, with no scheme prefix
							// added.
							request.addHeader("Authorization", Persistence
									.getUser().getAccessToken());
						}
					}
				});

		// use much longer timeouts in debug mode
		final OkHttpClient client = new OkHttpClient();
		// Must run before the two setters below, which read these static fields.
		if (AppGlobals.debugEnabled) {
			connectTimeoutSeconds = 100;
			readTimeoutSeconds = 100;
		}
		// Example: with debugging off, a connection must open within 2 s and each read must finish
		// within 10 s; with debugging on, both limits become 100 s.
		client.setConnectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS);
		client.setReadTimeout(readTimeoutSeconds, TimeUnit.SECONDS);

		// use OkHttp as the HTTP client
		builder.setClient(new OkClient(client));

		// create returns a proxy implementing the same interface, so this class can implement
		// ApiService and delegate to one at once.
		api = builder.build().create(ApiService.class);
	}

	/**
	 * synchronized so that two threads calling at once cannot each build a client; the first call
	 * pays for constructing the adapter.
	 */
	public static synchronized ApiService getInstance() {
		if (instance == null) {
			instance = new RestClient();
		}
		return instance;
	}

	/**
	 * Hands out the raw proxy, whose calls bypass the re-login wrapping done by this class's own
	 * asynchronous methods.
	 */
	public ApiService getApi() {
		return api;
	}

	/**
	 * Callback that logs in again silently and retries the original request
	 * when a server call fails with error code 3.
	 * 
	 * @param <E>
	 *            Type of the callback.
	 */
	abstract class ReauthCallback<E> extends DelegatingCallback<E> {

		/**
		 * The caller's callback becomes the delegate. Each retryRequest passes that same delegate
		 * straight to the proxy, not a new ReauthCallback, so a second code 3 on the retry is not
		 * handled again and cannot loop.
		 */
		public ReauthCallback(final ApiCallback<E> delegate) {
			super(delegate);
		}

		/**
		 * Retries the original request once authorized again.
		 */
		protected abstract void retryRequest();

		/**
		 * Logs in again on error code 3 and retries the original request.
		 * 
		 * @param code
		 *            The error code.
		 * @return whether the code was handled
		 */
		@Override
		protected boolean handleErrorCode(final int code) {
			// Any code other than 3 yields false and is left unhandled here.
			boolean handled = false;
			// Credentials are read from the user Persistence holds at the time of the error. The
			// login goes through this client's doStandardLogin, which is not wrapped, so a failing
			// re-login cannot start another re-login.
			if (code == 3) {
				// do silent in-app re-login!
				RestClient.this.doStandardLogin(Persistence.getUser()
						.getEmail(), Persistence.getUser().getPassword(),
						new LoginCallback());
				// True is returned as soon as the login is started, before its outcome is known;
				// the caller hears back only through the retry or through LoginCallback.failure.
				handled = true;
			}

			return handled;
		}

		/**
		 * Retries the original request of this callback after a successful
		 * re-login, or hands a failure on to the delegate.
		 */
		private class LoginCallback extends ApiCallback {

			/**
			 * Inner class of the inner ReauthCallback, so each instance is tied to the one request
			 * that hit code 3.
			 */
			public LoginCallback() {
			}

			/**
			 * The raw ApiCallback type makes result an Object; it is cast to User, matching
			 * doStandardLogin's ApiCallback<User> parameter.
			 */
			@Override
			public void success(Object result, Response response) {
				onLoginSuccess((User) result, response);
			}

			/**
			 * The returned user and response are not used here; the retry repeats the original
			 * call, and the interceptor builds its Authorization header afresh.
			 */
			public void onLoginSuccess(User user, Response response) {
				retryRequest();
			}

			@Override
			public void failure(RetrofitError error) {
				// A failed re-login is reported to the original caller with the login's error, not
				// the error of the first request.
				ReauthCallback.this.getDelegate().failure(error);
			}
		}
	}

	/**
	 * Synchronous, like each method here that returns a value; with no callback to wrap, a code 3
	 * gets no re-login.
	 */
	@Override
	public Boolean isServerReachable() {
		return getApi().isServerReachable();
	}

	@Override
	public void doGoogleLogin(final User user, final String token,
			final ApiCallback<User> callback) {
		// Account and login methods pass the caller's callback through unwrapped, so any error
		// reaches the caller directly.
		getApi().doGoogleLogin(user, token, callback);
	}

	@Override
	public void doFacebookLogin(final User user,
			final String token,
			final ApiCallback<User> callback) {
		getApi().doFacebookLogin(user, token, callback);
	}

	@Override
	public void doStandardLogin(final String email, final String password,
			final ApiCallback<User> callback) {
		// Also used by ReauthCallback for the silent re-login, which is why it must stay
		// unwrapped: wrapping it would let a code 3 on login start yet another login.
		getApi().doStandardLogin(email, password, callback);
	}

	@Override
	public void registerUser(final String email, final String password,
			final long temporaryUserId, final ApiCallback<User> callback) {
		getApi().registerUser(email, password, temporaryUserId, callback);
	}

	@Override
	public void recoverPassword(final String email,
			final ApiCallback<Void> callback) {
		getApi().recoverPassword(email, callback);
	}

	@Override
	public void recoverPassword2(final String email,
			final String newPassword,
			final String recoveryPassword,
			final ApiCallback<Void> callback) {
		getApi().recoverPassword2(email, newPassword, recoveryPassword,
				callback);
	}

	@Override
	public void createTemporaryUser(final ApiCallback<User> callback) {
		getApi().createTemporaryUser(callback);
	}

	@Override
	public Boolean deleteRoute(final String deleteRouteId,
			final long currentUserId) {
		return getApi().deleteRoute(deleteRouteId, currentUserId);
	}

	@Override
	public void pushRegister(final String token, final long userId,
			final String deviceId, final String os, final ApiCallback<Void> callback) {
		// Pattern shared by each wrapped method: the first call gets a ReauthCallback, and
		// retryRequest captures the same final arguments to repeat the request unchanged.
		getApi().pushRegister(token, userId, deviceId, os,
				new ReauthCallback<Void>(callback) {
					@Override
					protected void retryRequest() {
						getApi().pushRegister(token, userId, deviceId, os,
								callback);
					}
				});
	}

	@Override
	public void pushUnRegister(final long userId, final String deviceId,
			final ApiCallback<Void> callback) {
		getApi().pushUnRegister(userId, deviceId, new ReauthCallback<Void>(
				callback) {
			@Override
			protected void retryRequest() {
				getApi().pushUnRegister(userId, deviceId, callback);
			}
		});
	}

	@Override
	public void getUser(final long userId, final long userFavId,
			final ApiCallback<User> callback) {
		getApi().getUser(userId, userFavId,
				new ReauthCallback<User>(callback) {
					@Override
					protected void retryRequest() {
						getApi().getUser(userId, userFavId, callback);
					}
				});
	}

	@Override
	public void getMembers(final long groupId,
			final ApiCallback<User[]> callback) {
		getApi().getMembers(groupId,
				new ReauthCallback<User[]>(callback) {
					@Override
					protected void retryRequest() {
						getApi().getMembers(groupId, callback);
					}
				});
	}

	@Override
	public void updateUser(final long userId, final String name,
			final String location, final String img, final Boolean infoRead,
			final ApiCallback<User> callback) {
		getApi().updateUser(userId, name, location, img, infoRead,
				new ReauthCallback<User>(callback) {
					@Override
					protected void retryRequest() {
						getApi().updateUser(userId, name, location, img,
								infoRead, callback);
					}
				});
	}

	@Override
	public Boolean updatePreferences(final long userId,
			final boolean notifyRouteFavorite, final boolean notifyHotspotFavorite,
			final boolean showProfile, final boolean showName,
			final boolean showImg, final boolean showProvince) {
		return getApi().updatePreferences(userId, notifyRouteFavorite,
				notifyHotspotFavorite, showProfile, showName, showImg,
				showProvince);
	}

	@Override
	public void getRoutes(final RouteFilter filter,
			final ApiCallback<Route[]> callback) {
		// The filter is captured by reference, so any change a caller makes to it before a retry
		// is sent with the retry.
		getApi().getRoutes(filter, new ReauthCallback<Route[]>(callback) {
			@Override
			protected void retryRequest() {
				getApi().getRoutes(filter, callback);
			}
		});

	}

	@Override
	public void getRoute(final long routeId, final long userId,
			final ApiCallback<Route> callback) {
		getApi().getRoute(routeId, userId, new ReauthCallback<Route>(callback) {
			@Override
			protected void retryRequest() {
				getApi().getRoute(routeId, userId, callback);
			}
		});
	}

	/**
	 * Synchronous overload of getRoute; unlike the callback version above, it gets no re-login on
	 * code 3.
	 */
	@Override
	public Route getRoute(final long routeId, final long userId) {
		return getApi().getRoute(routeId, userId);
	}

	@Override
	public Boolean markAsUploaded(final long routeId) {
		return getApi().markAsUploaded(routeId);
	}

	@Override
	public Long postNewRoute(final Route newRouteObject,
			final String routeImage, final String track) {
		return getApi().postNewRoute(newRouteObject, routeImage, track);
	}

	@Override
	public Void postDoneRoute(final long routeId, final long userId,
			final long duration, final long length) {
		return getApi().postDoneRoute(routeId, userId, duration,
				length);
	}

	@Override
	public void setRouteAsFavorite(final long userId, final long routeId,
			final boolean favorite, final ApiCallback<Boolean> callback) {
		// On retry, favorite is sent again unchanged, so the server receives the same target state
		// twice rather than a second toggle.
		getApi().setRouteAsFavorite(userId, routeId, favorite,
				new ReauthCallback<Boolean>(callback) {
					@Override
					protected void retryRequest() {
						getApi().setRouteAsFavorite(userId, routeId, favorite,
								callback);
					}
				});
	}

	@Override
	public void publishRoute(final long routeId, final ApiCallback<Void> callback) {
		getApi().publishRoute(routeId, new ReauthCallback<Void>(callback) {
			@Override
			protected void retryRequest() {
				getApi().publishRoute(routeId, callback);
			}
		});
	}

	@Override
	public void getHotspots(final HotspotFilter filter,
			final ApiCallback<Hotspot[]> callback) {
		getApi().getHotspots(filter, new ReauthCallback<Hotspot[]>(callback) {
			@Override
			protected void retryRequest() {
				getApi().getHotspots(filter, callback);
			}
		});
	}

	@Override
	public void getHotspot(final long hotspotId, final long userId,
			final ApiCallback<Hotspot> callback) {
		getApi().getHotspot(hotspotId, userId,
				new ReauthCallback<Hotspot>(callback) {
					@Override
					protected void retryRequest() {
						getApi().getHotspot(hotspotId, userId, callback);
					}
				});
	}

	@Override
	public List<Hotspot> getNewHotspots(final long routeId,
			final long timestamp) {
		return getApi().getNewHotspots(routeId, timestamp);
	}

	@Override
	public Long postNewHotspot(final Hotspot newHotspotObject,
			final String hotspotImage) {
		return getApi().postNewHotspot(newHotspotObject, hotspotImage);
	}

	@Override
	public void setHotspotAsFavorite(final long userId, final long hotspotId,
			final boolean favorite, final ApiCallback<Boolean> callback) {
		getApi().setHotspotAsFavorite(userId, hotspotId, favorite,
				new ReauthCallback<Boolean>(callback) {
					@Override
					protected void retryRequest() {
						getApi().setHotspotAsFavorite(userId, hotspotId,
								favorite, callback);
					}
				});
	}

	@Override
	public Boolean postFound(final long hotspotId, final long userId,
			final long timestamp) {
		return getApi().postFound(hotspotId, userId, timestamp);
	}

	@Override
	public List<Question> getNewQuestions(final long routeId,
			final long timestamp) {
		return getApi().getNewQuestions(routeId, timestamp);
	}

	@Override
	public void getQuizQuestions(final ApiCallback<QuizQuestion[]> callback) {
		getApi().getQuizQuestions(
				new ReauthCallback<QuizQuestion[]>(callback) {
					@Override
					protected void retryRequest() {
						getApi().getQuizQuestions(callback);
					}
				});
	}

	@Override
	public Long postNewQuestion(final Question newQuestionObject,
			final String questionImage) {
		return getApi().postNewQuestion(newQuestionObject, questionImage);
	}

	@Override
	public Boolean postAnswered(final long questionId, final long userId,
			final long timestamp) {
		return getApi().postAnswered(questionId, userId, timestamp);
	}

	@Override
	public Boolean postQuizAnswered(final long questionId,
			final long userId, final long timestamp) {
		return getApi().postQuizAnswered(questionId, userId, timestamp);
	}

	@Override
	public void getGroups(final long currentUserId,
			final ApiCallback<Group[]> callback) {
		getApi().getGroups(currentUserId,
				new ReauthCallback<Group[]>(callback) {
					@Override
					protected void retryRequest() {
						getApi().getGroups(currentUserId, callback);
					}
				});
	}

	@Override
	public Long postNewGroup(final Group newGroup, final String groupImage) {
		return getApi().postNewGroup(newGroup, groupImage);
	}

	@Override
	public void closeGroup(final long groupId,
			final ApiCallback<Void> callback) {
		getApi().closeGroup(groupId, new ReauthCallback<Void>(callback) {
			@Override
			protected void retryRequest() {
				getApi().closeGroup(groupId, callback);
			}
		});
	}

	@Override
	public void joinGroup(final long userId, final String groupCode,
			final ApiCallback<Void> callback) {
		getApi().joinGroup(userId, groupCode, new ReauthCallback<Void>(
				callback) {
			@Override
			protected void retryRequest() {
				getApi().joinGroup(userId, groupCode, callback);
			}
		});
	}

	@Override
	public void leaveGroup(final long userId, final long groupId,
			final ApiCallback<Void> callback) {
		getApi().leaveGroup(userId, groupId,
				new ReauthCallback<Void>(callback) {
					@Override
					protected void retryRequest() {
						getApi().leaveGroup(userId, groupId, callback);
					}
				});
	}

	@Override
	public void getAreas(final ApiCallback<Area[]> callback) {
		getApi().getAreas(new ReauthCallback<Area[]>(callback) {
			@Override
			protected void retryRequest() {
				getApi().getAreas(callback);
			}
		});
	}

	@Override
	public void getCategories(final ApiCallback<Category[]> callback) {
		getApi().getCategories(new ReauthCallback<Category[]>(callback) {
			@Override
			protected void retryRequest() {
				getApi().getCategories(callback);
			}
		});
	}

	@Override
	public void getFeatures(final ApiCallback<Feature[]> callback) {
		getApi().getFeatures(new ReauthCallback<Feature[]>(callback) {
			@Override
			protected void retryRequest() {
				getApi().getFeatures(callback);
			}
		});
	}

	@Override
	public void getBadges(final ApiCallback<Badge[]> callback) {
		getApi().getBadges(new ReauthCallback<Badge[]>(callback) {
			@Override
			protected void retryRequest() {
				getApi().getBadges(callback);
			}
		});
	}

	@Override
	public Boolean postBadgeAwarded(final long badgeId,
			final long userId) {
		return getApi().postBadgeAwarded(badgeId, userId);
	}

	@Override
	public void getProtocol(final long currentUserId,
			final ApiCallback<ProtocolEntry[]> callback) {
		getApi().getProtocol(currentUserId,
				new ReauthCallback<ProtocolEntry[]>(callback) {
					@Override
					protected void retryRequest() {
						getApi().getProtocol(currentUserId, callback);
					}
				});
	}

	@Override
	public void getHistory(final long currentUserId,
			final ApiCallback<HistoryEntry[]> callback) {
		getApi().getHistory(currentUserId,
				new ReauthCallback<HistoryEntry[]>(callback) {
					@Override
					protected void retryRequest() {
						getApi().getHistory(currentUserId, callback);
					}
				});
	}

	@Override
	public void getAboutPool(final ApiCallback<About[]> callback) {
		getApi().getAboutPool(new ReauthCallback<About[]>(callback) {
			@Override
			protected void retryRequest() {
				getApi().getAboutPool(callback);
			}
		});
	}

	@Override
	public void getInfoPool(final ApiCallback<Media[]> callback) {
		getApi().getInfoPool(new ReauthCallback<Media[]>(callback) {
			@Override
			protected void retryRequest() {
				getApi().getInfoPool(callback);
			}
		});
	}

	@Override
	public Boolean postInfoRead(final long infoId, final long userId,
			final long timestamp) {
		return getApi().postInfoRead(infoId, userId, timestamp);
	}

	@Override
	public void getFile(final String filePath, final ApiCallback<Void> callback) {
		// drop the first character of the path
		final String trimmed = filePath.substring(1);
		// Example: "/maps/a.png" becomes "maps/a.png", and an empty path throws
		// StringIndexOutOfBoundsException before any request is made. The retry reuses the already
		// trimmed path, so it is not shortened twice.
		getApi().getFile(trimmed, new ReauthCallback<Void>(callback) {
			@Override
			protected void retryRequest() {
				getApi().getFile(trimmed, callback);
			}
		});
	}

	@Override
	public Response getFile(final String filePath) {
		// drop the first character of the path
		final String trimmed = filePath.substring(1);
		// Same trimming as the callback version, so "/x" becomes "x". The raw Response is returned
		// without re-login handling.
		return getApi().getFile(trimmed);
	}
}
