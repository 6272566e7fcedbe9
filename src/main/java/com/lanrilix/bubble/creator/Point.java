/*
 * Mutable x, y pair that RegularPolygon and Star use to hold computed vertices.
 */
package com.lanrilix.bubble.creator;

class Point {
  float x;
  float y;
}
