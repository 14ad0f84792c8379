/*
 * Plain holder for one saved place: coordinates, city id, address and nickname, with a getter and
 * setter for each. Nothing is checked or derived.
 */
package com.hf.rain.dto;

/**
 * One entry of the drawer list: a place and the nickname shown for it.
 */
public class LeftPageDto {

	/**
	 * Coordinates are 0 until set; no range is enforced.
	 */
	private double latitude;
	private double longitude;
	private String cityId;
	private String address;
	private String nickName;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

}
