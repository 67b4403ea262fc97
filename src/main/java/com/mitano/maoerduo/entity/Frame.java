/*
 * Describes one frame the editor can lay over a photo. isNative decides whether drawableID or url
 * locates it, while id and name can be set but are never read back here.
 */
package com.mitano.maoerduo.entity;

/**
 * A picture frame: either a drawable of the app (native) or a picture on the server.
 */
public class Frame {
	/**
	 * True means drawableID names the picture and url is unused; false means url does.
	 */
	private boolean isNative;
	private int drawableID;
	private int id;
	private String name;
	private String url;

	public boolean isNative() {
		return isNative;
	}

	public void setNative(boolean isNative) {
		this.isNative = isNative;
	}

	public int getDrawableID() {
		return drawableID;
	}

	public void setDrawableID(int drawableID) {
		this.drawableID = drawableID;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
