/*
 * Axis choices carried by SwapEndListener and AdFlipTask into Rotate3dAnimation.
 */
package com.calvidor.adsdk;

enum RotationAxis {
	X, Y, Z
}
