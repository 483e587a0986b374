package pt.elvenex.gpx.beans;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Fields common to GPX waypoints and route points: coordinates in degrees, elevation in metres,
 * time, texts and the data read from extensions. Equality stays identity, since route code finds
 * points again by indexOf on routes that may pass the same spot twice.
 */
public abstract class GenericPoint implements Cloneable {

	private Double latitude;
	private Double longitude;
	private Double elevation;
	private Date time;
	private String name;
	private String comment;
	private String description;
	private String type;
	private Map<String, Object> extensionData = new HashMap<String, Object>();
	/** set by every setter, cleared by resetIsChanged */
	private boolean changed;

	public Double getLatitude() { return latitude; }

	public void setLatitude(Double latitude) { this.latitude = latitude; changed = true; }

	public Double getLongitude() { return longitude; }

	public void setLongitude(Double longitude) { this.longitude = longitude; changed = true; }

	public Double getElevation() { return elevation; }

	public void setElevation(Double elevation) { this.elevation = elevation; changed = true; }

	public Date getTime() { return time; }

	public void setTime(Date time) { this.time = time; changed = true; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; changed = true; }

	public String getComment() { return comment; }

	public void setComment(String comment) { this.comment = comment; changed = true; }

	public String getDescription() { return description; }

	public void setDescription(String description) { this.description = description; changed = true; }

	public String getType() { return type; }

	public void setType(String type) { this.type = type; changed = true; }

	/** @return the value stored under the key, or null */
	public Object getExtensionData(String key) { return extensionData.get(key); }

	/** Stores the value under the key; null removes the key. */
	public void setExtensionData(String key, Object value) {
		if (value == null)
			extensionData.remove(key);
		else
			extensionData.put(key, value);
		changed = true;
	}

	public boolean hasExtensionData() { return !extensionData.isEmpty(); }

	public void resetIsChanged() { changed = false; }

	/** @return a point of the same class with the same fields and its own extension data */
	@Override
	public GenericPoint clone() {
		try {
			GenericPoint copy = (GenericPoint) super.clone();
			copy.extensionData = new HashMap<String, Object>(extensionData);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
