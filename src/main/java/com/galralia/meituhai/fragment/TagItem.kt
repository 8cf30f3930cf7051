/*
 * Pairs a tag's id with its display name as an immutable value.
 */
package com.galralia.meituhai.fragment

data class TagItem(
    val tagId: Int,
    val tagName: String
)
