/*
 * Lists the platform permissions a container can hold and checks one by set membership; e.g. a set
 * of only MICROPHONE answers false for CAMERA.
 */
package io.evbenor.core.controllers

enum class PermissionType {
    CAMERA,
    MICROPHONE,
}

/**
 * Answers from the platform's grants, which the container's creator hands in.
 */
internal class PermissionController(private val grantedPermissions: Set<PermissionType>) {
    fun isPermissionGranted(permissionType: PermissionType): Boolean = permissionType in grantedPermissions
}
