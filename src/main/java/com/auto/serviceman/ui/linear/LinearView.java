/*
 * Marker view type for the linear screen that declares no methods.
 */
package com.auto.serviceman.ui.linear;

import com.auto.serviceman.ui.base.BaseView;

public interface LinearView extends BaseView {

}
