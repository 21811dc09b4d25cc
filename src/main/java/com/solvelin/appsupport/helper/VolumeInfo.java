package com.solvelin.appsupport.helper;

/** A storage volume as AH.getVolumesInfo reads it */
public class VolumeInfo {
	public String description;
	public String path;
	/** null when the platform cannot tell */
	public Boolean primary;
	public String state;
	public boolean accessible;

	public VolumeInfo(String description, String path, Boolean primary, String state, boolean accessible) {
		this.description = description;
		this.path = path;
		this.primary = primary;
		this.state = state;
		this.accessible = accessible;
	}

	@Override
	public String toString() {
		return "VolumeInfo{" + description + ", " + path + ", primary=" + primary + ", state=" + state + ", accessible=" + accessible + "}";
	}
}
