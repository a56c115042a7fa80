package de.cydenor.bicult.models

/**
 * Only SCENE entries need a name, so an empty list is valid.
 */
fun List<Scene>.isValid(): Boolean =
    this.none { it.type == SceneType.SCENE && it.name.value.isNullOrEmpty() }
