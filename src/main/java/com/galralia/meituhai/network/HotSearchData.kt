/*
 * Holds the hot search terms as a plain list of strings.
 */
package com.galralia.meituhai.network

data class HotSearchData(
    val list: List<String>
)
