/*
 * Stand-in for the image-crop view library com.adamstyrc.cookiecutter, which no registry serves:
 * only what CropForIcon calls.
 */
package com.adamstyrc.cookiecutter;

public class CookieCutterParams {

    CookieCutterShape shape = CookieCutterShape.SQUARE;
    float maxZoom = 4f;

    public void setShape(CookieCutterShape shape) {
        this.shape = shape;
    }

    /** How far the image can be zoomed in beyond filling the crop square. */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }
}
