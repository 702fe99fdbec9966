/*
 * Inherits all behaviour from WidgetCameraProvider unchanged; only its distinct class type
 * differs.
 */
package com.selberio.neteyeIntel.background;

public class WidgetCameraProviderLarge extends WidgetCameraProvider {

}
