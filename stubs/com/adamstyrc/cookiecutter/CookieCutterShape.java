/*
 * Stand-in for the image-crop view library com.adamstyrc.cookiecutter, which no registry serves:
 * only what CropForIcon calls.
 */
package com.adamstyrc.cookiecutter;

public enum CookieCutterShape {
    SQUARE
}
