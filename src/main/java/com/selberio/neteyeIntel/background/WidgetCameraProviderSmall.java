/*
 * Reuses WidgetCameraProvider entirely; only the class identity differs from its parent.
 */
package com.selberio.neteyeIntel.background;

public class WidgetCameraProviderSmall extends WidgetCameraProvider {

}
