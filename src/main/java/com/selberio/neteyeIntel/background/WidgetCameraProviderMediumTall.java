/*
 * A distinct subtype of WidgetCameraProvider that overrides nothing and adds no state.
 */
package com.selberio.neteyeIntel.background;

public class WidgetCameraProviderMediumTall extends WidgetCameraProvider {

}
