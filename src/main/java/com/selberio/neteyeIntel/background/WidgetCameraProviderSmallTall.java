/*
 * Adds no fields or methods; WidgetCameraProvider supplies all of its behaviour.
 */
package com.selberio.neteyeIntel.background;

public class WidgetCameraProviderSmallTall extends WidgetCameraProvider {

}
