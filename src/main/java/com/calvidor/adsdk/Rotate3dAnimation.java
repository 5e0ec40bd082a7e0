/*
 * Interpolates the angle and the depth each frame, turns a Camera about the chosen axis, and
 * shifts the matrix so the turn is about (centerX, centerY). initialize creates the Camera, so it
 * must run before any frame.
 */
package com.calvidor.adsdk;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view about an axis through its center while moving it in depth: away from its place
 * when reverse is set, back into it otherwise.
 */
final class Rotate3dAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float translateX;
	private final float translateY;
	private final float depthZ;
	private final boolean reverse;
	private final RotationAxis axis;
	private Camera camera;

	Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float translateX, float translateY, float depthZ, boolean reverse, RotationAxis axis) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.translateX = translateX;
		this.translateY = translateY;
		this.depthZ = depthZ;
		this.reverse = reverse;
		this.axis = axis;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Going from 0 to 90 degrees, interpolatedTime 0.5 gives 45.
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		// With depthZ 300 at time 0.25, reverse gives 75 (moving away) and otherwise 225 (coming
		// back).
		float depth = reverse ? depthZ * interpolatedTime : depthZ * (1.0f - interpolatedTime);
		Matrix matrix = t.getMatrix();
		// save and restore keep each frame's moves from adding up across frames.
		camera.save();
		camera.translate(translateX, translateY, depth);
		if (axis == RotationAxis.X) {
			camera.rotateX(degrees);
		} else if (axis == RotationAxis.Y) {
			camera.rotateY(degrees);
		} else {
			camera.rotateZ(degrees);
		}
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the pivot to the origin before the camera matrix and back after it centers the
		// turn on (centerX, centerY) rather than on the view's top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
