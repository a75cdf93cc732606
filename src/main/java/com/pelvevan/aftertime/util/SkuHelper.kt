/*
 * Tells whether a list of SKUs starts with one of a fixed set of known product identifiers.
 */
package com.pelvevan.aftertime.util

object SkuHelper {
    private val skuList = listOf(
        "voice",
        "voice_one_image",
        "voice_two_image",
        "voice_three_image",
        "voice_four_image",
        "voice_five_image",
        "one_image",
        "two_image",
        "three_image",
        "four_image",
        "five_image"
    )

    // Only the first SKU in the list is checked
    fun checkSku(skus: ArrayList<String>): Boolean {
        // An empty list makes first() throw NoSuchElementException.
        return skuList.contains(skus.first())
    }
}
