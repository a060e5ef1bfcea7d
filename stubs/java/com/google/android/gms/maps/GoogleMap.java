// Stand-in for Google Play services' GoogleMap: keeps markers, circles and the camera; its view draws no tiles, pans on drag and clicks markers on tap.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	/** Distance in pixels within which a tap hits a marker. */
	private static final int TAP_RADIUS = 40;

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnMapLoadedCallback mapLoadedCallback;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private boolean loaded;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public void clear() {
		markers.clear();
		circles.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	/** The camera moves at once; the animation counts as finished. */
	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update.position);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/** No info window is drawn, so the adapter is never asked. */
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	private void moveCamera(CameraPosition position) {
		camera = position;
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(position);
		}
	}

	private double degreesPerPixel() {
		// Linear in latitude too; on the library's Mercator map, degrees of latitude per pixel
		// shrink away from the equator.
		return 360 / (256 * Math.pow(2, camera.zoom));
	}

	/** A tap at (x, y) pixels from the view's centre clicks the marker there (no info window is drawn). */
	private void tap(float x, float y) {
		double scale = degreesPerPixel();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			// A hit is a square 40 pixels either side of the marker's point, whatever its icon or
			// anchor; the library tests the drawn icon.
			double dx = (marker.getPosition().longitude - camera.target.longitude) / scale - x;
			double dy = (camera.target.latitude - marker.getPosition().latitude) / scale - y;
			if (Math.abs(dx) <= TAP_RADIUS && Math.abs(dy) <= TAP_RADIUS) {
				// When the listener returns false, the library also moves the camera onto the
				// marker; this stub only shows the info window.
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
				}
				return;
			}
		}
	}

	/** The map's plain area: its first layout reports the map loaded, a drag pans the camera, a tap hits markers. */
	View createView(Context context) {
		return new FrameLayout(context) {
			private float lastX;
			private float lastY;
			private boolean dragged;

			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				if (!loaded) {
					loaded = true;
					if (mapLoadedCallback != null) {
						mapLoadedCallback.onMapLoaded();
					}
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Drags pan whatever the UiSettings hold, and there is no pinch zoom; the library
				// honours disabled gestures and zooms on a pinch.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					dragged = false;
				} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
						&& (event.getX() != lastX || event.getY() != lastY)) {
					double scale = degreesPerPixel();
					// Dragging the map down or right brings what lies north or west to the centre.
					moveCamera(new CameraPosition(new LatLng(camera.target.latitude + (event.getY() - lastY) * scale,
							camera.target.longitude - (event.getX() - lastX) * scale), camera.zoom));
					dragged = true;
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragged) {
					tap(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
				}
				lastX = event.getX();
				lastY = event.getY();
				return true;
			}
		};
	}
}
