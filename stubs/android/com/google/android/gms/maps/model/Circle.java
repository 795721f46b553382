// Stand-in for Google Maps' Circle: a circle on a GoogleMap (radius in metres), kept so its state can be read back.
package com.google.android.gms.maps.model;

public final class Circle {

	private LatLng center;
	private double radius;
	private int strokeColor;
	private int fillColor;
	private final float strokeWidth;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
		strokeWidth = options.strokeWidth;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
