/*
 * Adds no members; every behaviour comes unchanged from WidgetCameraProvider, under a separate
 * type.
 */
package com.selberio.neteyeIntel.background;

public class WidgetCameraProviderMedium extends WidgetCameraProvider {

}
