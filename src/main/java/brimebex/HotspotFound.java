/*
 * Holds one queued record of a user finding a hotspot: its own row id, the hotspot and user ids,
 * and a time value, which HotspotFoundDao reads and writes. Only timestamp is primitive, so a new
 * instance has it at 0 while the ids stay null.
 */
package brimebex;


/**
 * A found hotspot waiting in the queue for upload.
 */
public class HotspotFound {

	private Long id;
	private Long hotspotId;
	private Long userId;
	private long timestamp;

	public HotspotFound() {
	}

	public HotspotFound(Long id) {
		this.id = id;
	}

	public HotspotFound(Long id, Long hotspotId, Long userId, long timestamp) {
		this.id = id;
		this.hotspotId = hotspotId;
		this.userId = userId;
		this.timestamp = timestamp;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getHotspotId() {
		return this.hotspotId;
	}

	public void setHotspotId(Long hotspotId) {
		this.hotspotId = hotspotId;
	}

	public Long getUserId() {
		return this.userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
