/*
 * Holds one date string and six time values as plain public fields with matching getters and
 * setters, so callers may read or write either way.
 */
package veldedor.app.msiaprayertimes;

public class PrayerTimeClass {
	
	public String date;
	/**
	 * No conversion or checking is done here. Values keep whatever units and epoch the code that
	 * fills them uses.
	 */
	public long subuh;
	public long syuruk;
	public long zohor;
	public long asar;
	public long maghrib;
	public long isyak;
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getSubuh() {
		return subuh;
	}

	public void setSubuh(long subuh) {
		this.subuh = subuh;
	}

	public long getSyuruk() {
		return syuruk;
	}

	public void setSyuruk(long syuruk) {
		this.syuruk = syuruk;
	}

	public long getZohor() {
		return zohor;
	}

	public void setZohor(long zohor) {
		this.zohor = zohor;
	}

	public long getAsar() {
		return asar;
	}

	public void setAsar(long asar) {
		this.asar = asar;
	}

	public long getMaghrib() {
		return maghrib;
	}

	public void setMaghrib(long maghrib) {
		this.maghrib = maghrib;
	}

	public long getIsyak() {
		return isyak;
	}

	public void setIsyak(long isyak) {
		this.isyak = isyak;
	}

}
