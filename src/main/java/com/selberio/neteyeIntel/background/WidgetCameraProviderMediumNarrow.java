/*
 * Declares nothing of its own, so WidgetCameraProvider's behaviour applies unchanged here.
 */
package com.selberio.neteyeIntel.background;

public class WidgetCameraProviderMediumNarrow extends WidgetCameraProvider {

}
