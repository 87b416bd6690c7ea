/*
 * Immutable record of a removal: kind, id, title and two team flags.
 */
package de.valleza.app

data class Removal(val kind: String, val id: String, val title: String, val team: Boolean, val allowTeam: Boolean)
