/*
 * Delegates importing a Uri to the library and returns the resulting asset.
 */
package de.valleza.app

import android.net.Uri

suspend fun importMediaAsset(library: MediaLibrary, uri: Uri): StudioAsset = library.import(uri)
