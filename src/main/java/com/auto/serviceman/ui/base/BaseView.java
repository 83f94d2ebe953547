/*
 * Marker type that views implement so presenters can be typed on them.
 */
package com.auto.serviceman.ui.base;

public interface BaseView {
}
