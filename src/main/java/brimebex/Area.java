/*
 * Plain holder for an area row with a nullable id, title, infoId and parentAreaId; it keeps no
 * session and has no delete, update or refresh methods, so its persistence goes through AreaDao.
 */
package brimebex;


/**
 * An area a route lies in; sub-areas name their parent.
 */
public class Area {

	private Long id;
	private String title;
	private Long infoId;
	/**
	 * Nullable; AreaDao writes SQL NULL when it is unset.
	 */
	private Long parentAreaId;

	public Area() {
	}

	public Area(Long id) {
		this.id = id;
	}

	public Area(Long id, String title, Long infoId, Long parentAreaId) {
		this.id = id;
		this.title = title;
		this.infoId = infoId;
		this.parentAreaId = parentAreaId;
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

	public Long getParentAreaId() {
		return this.parentAreaId;
	}

	public void setParentAreaId(Long parentAreaId) {
		this.parentAreaId = parentAreaId;
	}

}
