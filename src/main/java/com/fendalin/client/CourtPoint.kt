/*
 * Holds one point; CourtRegionOverlay scales x by width and y by height.
 */
package com.fendalin.client

data class CourtPoint(val x: Double, val y: Double)
