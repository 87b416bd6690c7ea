package de.valleza.app

private class ItemTypeLambda(private val items: List<*>) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check; every valid index yields a null content type.
        items[index]
        return null
    }
}
