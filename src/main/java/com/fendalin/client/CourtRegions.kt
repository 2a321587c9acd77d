/*
 * Holds court polygons; CourtRegionOverlay numbers them from 1 in list order.
 */
package com.fendalin.client

data class CourtRegions(val polygons: List<List<CourtPoint>>)
