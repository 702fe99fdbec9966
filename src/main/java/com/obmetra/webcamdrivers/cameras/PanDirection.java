/*
 * Names the four directions used for camera pan movement.
 */
package com.obmetra.webcamdrivers.cameras;

public enum PanDirection {
  Left, Right, Up, Down;
}
