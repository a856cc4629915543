/*
 * Plain value holder for a segment's id and name, compared by both.
 */
package com.elrifen.impl

import com.elrifen.Segment

data class SegmentImpl(override val id: String, override val name: String) : Segment
