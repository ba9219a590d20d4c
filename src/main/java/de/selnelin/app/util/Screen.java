/*
 * Enum constants with no fields or behavior, grouped by blank lines into main sections, route,
 * hotspot and group views, content media, profile parts and user account entries.
 */
package de.selnelin.app.util;

public enum Screen {

    MAIN,
    ROUTES,
    HOTSPOTS,
    GROUPS,
    ABOUT,
    INFO_POOL,
    PROFILE,

    ROUTE_MAP,
    ROUTE_HOTSPOTS,
    ROUTE_QUESTIONS,
    ROUTE_INFO,
    PUBLISH_HOTSPOTS,
    PUBLISH_QUESTIONS,
    HOTSPOT_IMAGE,
    HOTSPOT_MAP,
    GROUP_INFO,
    GROUP_MEMBERS,
    GROUP_HOTSPOTS,
    GROUP_QUESTIONS,
    NEW_GROUP,
    HOST_GROUP,

    MEDIA_PER_CATEGORY,
    CONTENT_DESCRIPTION,
    CONTENT_IMAGE,
    CONTENT_VIDEO,

    PROFILE_ROUTES,
    PROFILE_HOTSPOTS,
    PROFILE_BADGES,

    USER_ACCOUNT,
    USER_POINTS,
    USER_HISTORY,

}
