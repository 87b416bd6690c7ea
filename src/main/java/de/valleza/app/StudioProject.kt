/*
 * Project record whose default id is a fresh random UUID on each construction.
 */
package de.valleza.app

import java.util.UUID

data class StudioProject(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "Neues Projekt",
    val person: String = "",
    val ownerUserId: String = ""
)
