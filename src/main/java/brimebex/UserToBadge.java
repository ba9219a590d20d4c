/*
 * Plain holder for one row of users_to_badges, which links a user id to a badge id. UserToBadgeDao
 * maps it to and from that table, and User.getBadges reads the same table through a subquery.
 */
package brimebex;


/**
 * Links a user to an awarded badge. created is SQL datetime text written by Persistence.
 */
public class UserToBadge {

	private Long id;
	/**
	 * Both ids are nullable Long, so a row with either column NULL maps back unchanged.
	 */
	private Long userId;
	private Long badgeId;
	private String created;

	public UserToBadge() {
	}

	public UserToBadge(Long id) {
		this.id = id;
	}

	public UserToBadge(Long id, Long userId, Long badgeId, String created) {
		this.id = id;
		this.userId = userId;
		this.badgeId = badgeId;
		this.created = created;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getUserId() {
		return this.userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getBadgeId() {
		return this.badgeId;
	}

	public void setBadgeId(Long badgeId) {
		this.badgeId = badgeId;
	}

	public String getCreated() {
		return this.created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

}
