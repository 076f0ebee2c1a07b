/*
 * Holds one venue's display text, its distance and its coordinates; the class only stores what its
 * setters are given and computes nothing.
 */
package veldedor.app.msiaprayertimes;

/**
 * One venue from the mosque search. The distance is in kilometres.
 */
public class MosqueItems {
	
	private String name;
	private String address;
	private double distance;
	/**
	 * The venue's own position in degrees, kept apart from distance, which is stored as given and
	 * not derived from these fields here.
	 */
	private double mosqueLatitude;
	private double mosqueLongitude;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getMosqueLatitude() {
		return mosqueLatitude;
	}

	public void setMosqueLatitude(double mosqueLatitude) {
		this.mosqueLatitude = mosqueLatitude;
	}

	public double getMosqueLongitude() {
		return mosqueLongitude;
	}

	public void setMosqueLongitude(double mosqueLongitude) {
		this.mosqueLongitude = mosqueLongitude;
	}

}
