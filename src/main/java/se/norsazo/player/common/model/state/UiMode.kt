/*
 * Names the three UI modes: TV, automotive and mobile.
 */
package se.norsazo.player.common.model.state

enum class UiMode { Tv, Automotive, Mobile }
