/*
 * Plain holder for a category row: a nullable id, a title and a nullable infoId, with no session
 * link, so it is saved and loaded through CategoryDao.
 */
package brimebex;


/**
 * A hotspot category.
 */
public class Category {

	private Long id;
	private String title;
	private Long infoId;

	public Category() {
	}

	public Category(Long id) {
		this.id = id;
	}

	public Category(Long id, String title, Long infoId) {
		this.id = id;
		this.title = title;
		this.infoId = infoId;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getInfoId() {
		return this.infoId;
	}

	public void setInfoId(Long infoId) {
		this.infoId = infoId;
	}

}
