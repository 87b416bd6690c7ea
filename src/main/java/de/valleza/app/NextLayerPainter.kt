/*
 * Builds a LayerPainter over the project's layers and the given media library.
 */
package de.valleza.app

internal suspend fun nextLayerPainter(project: EditProject, library: MediaLibrary) =
    LayerPainter(project.layers, library)
