package jetbrains.charisma.workflow.gaprest

import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException

fun String.assertValidModuleName() {
    if (!isValidModuleName()) {
        throw LocalizedBadRequestException("Workflow.invalid_module_name", this)
    }
}

// At most 214 characters, only lowercase letters, digits and "-", ".", "_", "~"
fun String.isValidModuleName(): Boolean {
    // Length and pattern must both hold; the pattern needs at least one character, so empty names
    // fail.
    return length <= 214 && Regex("^([a-z0-9\\-\\._~]+)$").matches(this)
}
