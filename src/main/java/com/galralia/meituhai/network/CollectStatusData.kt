/*
 * Carries a single collected flag, which defaults to false.
 */
package com.galralia.meituhai.network

data class CollectStatusData(
    val collected: Boolean = false
)
