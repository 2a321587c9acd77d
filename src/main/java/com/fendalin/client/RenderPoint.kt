/*
 * An immutable point with visibility, position, colour and hit flag.
 */
package com.fendalin.client

import android.graphics.Color

data class RenderPoint(
    val visible: Boolean,
    val x: Float = 0f,
    val y: Float = 0f,
    val color: Int = Color.YELLOW,
    val hit: Boolean = false
)
