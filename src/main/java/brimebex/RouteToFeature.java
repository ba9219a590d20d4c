package brimebex;


/**
 * Links a route to a feature. The table has no key; rows are found and deleted by their
 * route and feature ids. created is SQL datetime text written by Persistence.
 */
public class RouteToFeature {

	private Long routeId;
	private Long featureId;
	private String created;

	public RouteToFeature() {
	}

	public RouteToFeature(Long routeId, Long featureId, String created) {
		this.routeId = routeId;
		this.featureId = featureId;
		this.created = created;
	}

	public Long getRouteId() {
		return this.routeId;
	}

	public void setRouteId(Long routeId) {
		this.routeId = routeId;
	}

	public Long getFeatureId() {
		return this.featureId;
	}

	public void setFeatureId(Long featureId) {
		this.featureId = featureId;
	}

	public String getCreated() {
		return this.created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

}
