/*
 * Adds named values to a project custom field by dispatching on its concrete type. Bundle fields
 * get new elements created, and user fields get the matching users added as individuals. Fields of
 * any other type are left unchanged without error.
 */
package jetbrains.youtrack.workflow.checker.problem.fix

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdUser

fun XdProjectCustomField.addValues(values: Iterable<String>) {
    when (this) {
        is XdBundleProjectCustomField -> addValuesToBundleField(values)
        is XdUserProjectCustomField -> addValuesToUserField(values)
    }
}

/**
 * Each value is a login. The first unknown login throws IllegalArgumentException with a localized
 * message, but users earlier in the list have already been added by then.
 */
private fun XdUserProjectCustomField.addValuesToUserField(values: Iterable<String>) {
    for (login in values) {
        val user = XdUser.findUser(login)
        if (user != null) {
            bundle.individuals.add(user)
        } else
            throw IllegalArgumentException(localizer.localizedMsg("AddValuesExtension.There_is_no_user_with_login_{0}", login))
    }
}

private fun XdBundleProjectCustomField.addValuesToBundleField(values: Iterable<String>) {
    for (value in values) {
        // Values already in the bundle are skipped rather than created again, so re-applying a fix
        // adds nothing new.
        if (bundle.findElement(value) != null) continue
        bundle.createElement(value)
    }
}
