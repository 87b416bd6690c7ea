package de.valleza.app

// Default content type for list items: every item maps to null.
object TeamItemDefaultContentType : (Any?) -> Void? {
    /**
     * Giving every item the same null type lets all items share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
