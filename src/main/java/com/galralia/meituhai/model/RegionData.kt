/*
 * A tree of regions, each with a code, a name and optional sub-regions.
 */
package com.galralia.meituhai.model

data class RegionData(
    val code: String,
    val name: String,
    val children: List<RegionData>?
)
