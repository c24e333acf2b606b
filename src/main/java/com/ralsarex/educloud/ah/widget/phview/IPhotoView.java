package com.ralsarex.educloud.ah.widget.phview;

import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

/**
 * Contract for an image view that supports zoom, pan and rotation. Zoom has three named levels,
 * min, mid and max, each with its own setter and getter, and getScale reports the current value.
 * The callback types are nested in PhotoViewAttacher, so any implementer or caller of this
 * interface also depends on that class. rotateTo takes whole degrees as an int, and zoomTo takes a
 * focal point along with the target scale.
 */
public interface IPhotoView {

	/**
	 * Returns true if the PhotoView is set to allow zooming of Photos.
	 * 
	 * @return true if the PhotoView allows zooming.
	 */
	public abstract boolean canZoom();

	/**
	 * Gets the Display Rectangle of the currently displayed Drawable. The
	 * Rectangle is relative to this View and includes all scaling and
	 * translations.
	 * 
	 * @return - RectF of Displayed Drawable
	 */
	public abstract RectF getDisplayRect();

	/**
	 * Sets the Minimum level to which the Image can Zoom
	 * 
	 * @param minScale
	 */
	public abstract void setMinScale(float minScale);

	/**
	 * Returns the current minimum level to which the Image can Zoom
	 * 
	 * @return The current minimum scale level.
	 */
	public abstract float getMinScale();

	/**
	 * Sets the Middle level to which the Image can Zoom
	 * 
	 * @param midScale
	 */
	public abstract void setMidScale(float midScale);

	/**
	 * Returns the current middle level to which the Image can Zoom
	 * 
	 * @return The current middle scale level.
	 */
	public abstract float getMidScale();

	/**
	 * Sets the Maximum level to which the Image can Zoom
	 * 
	 * @param maxScale
	 */
	public abstract void setMaxScale(float maxScale);

	/**
	 * Returns the current maximum level to which the Image can Zoom
	 * 
	 * @return The current maximum scale level.
	 */
	public abstract float getMaxScale();

	/**
	 * Returns the current scale value
	 * 
	 * @return The current scale value
	 */
	public abstract float getScale();

	/**
	 * Return the current scale type in use by the ImageView.
	 * 
	 * @return - The current ScaleType.
	 */
	public abstract ImageView.ScaleType getScaleType();

	/**
	 * Whether to allow the ImageView's parent to intercept the touch event when
	 * the photo is scroll to it's horizontal edge.
	 */
	public abstract void setAllowParentInterceptOnEdge(boolean allow);

	/**
	 * Register a callback to be invoked when the Photo displayed by this view
	 * is long-pressed.
	 * 
	 * @param listener
	 *            - Listener to be registered.
	 */
	public abstract void setOnLongClickListener(View.OnLongClickListener listener);

	/**
	 * Register a callback to be invoked when the Matrix has changed for this
	 * View. An example would be the user panning or scaling the Photo.
	 * 
	 * @param listener
	 *            - Listener to be registered.
	 */
	public abstract void setOnMatrixChangeListener(
			PhotoViewAttacher.OnMatrixChangedListener listener);

	/**
	 * Register a callback to be invoked when the Photo displayed by this View
	 * is tapped with a single tap.
	 * 
	 * @param listener
	 *            - Listener to be registered.
	 */
	public abstract void setOnPhotoTapListener(
			PhotoViewAttacher.OnPhotoTapListener listener);

	/**
	 * Register a callback to be invoked when the View is tapped with a single
	 * tap.
	 * 
	 * @param listener
	 *            - Listener to be registered.
	 */
	public abstract void setOnViewTapListener(
			PhotoViewAttacher.OnViewTapListener listener);

	/**
	 * Controls how the image should be resized or moved to match the size of
	 * the ImageView. Any scaling or panning will happen within the confines of
	 * this {@link ImageView.ScaleType}.
	 * 
	 * @param scaleType
	 *            - The desired scaling mode.
	 */
	public abstract void setScaleType(ImageView.ScaleType scaleType);

	/**
	 * Allows the user to enable the Zoom functionality on the ImageView.
	 * 
	 * @param zoomable
	 *            - Whether the zoom functionality should be enabled on this
	 *            ImageView.
	 */
	public abstract void setZoomable(boolean zoomable);

	/**
	 * Gets the ImageView being used for this Widget.
	 * 
	 * @return The ImageView object being used.
	 */
	public abstract ImageView getImageView();

	/**
	 * Changes the angle of the ImageView to the desired angle. The angle is in
	 * degrees.
	 * 
	 * @param degrees
	 *            the angle to which the Drawable should be rotated.
	 */
	public abstract void rotateTo(int degrees);

	/**
	 * Changes the scale of the ImageView to the desired scale around the given
	 * focal point.
	 * 
	 * @param scale
	 *            - The desired scale value to use.
	 */
	public abstract void zoomTo(float scale, float focalX, float focalY);
}
