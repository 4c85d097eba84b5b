// Stand-in for the host's keyboard shortcuts: a small language for declaring them; see README, "Stand-ins".
package jetbrains.charisma.shortcuts

import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

/** A modifier key. `CTRL + "S"`, `SHIFT + CTRL + "Z"` and `CTRL + KeyList.SPACE` give key combinations. */
class KeyModifier(val presentation: String) {
    operator fun plus(key: String) = KeyCombination(listOf(this), key)
    operator fun plus(key: KeyList) = KeyCombination(listOf(this), key.presentation)
    operator fun plus(modifier: KeyModifier) = KeyCombination(listOf(this, modifier), null)

    override fun toString() = presentation
}

/** Modifiers pressed together with a key; written like "Ctrl+Alt+L". */
class KeyCombination(val modifiers: List<KeyModifier>, val key: String?) {
    operator fun plus(key: String) = KeyCombination(modifiers, key)
    operator fun plus(key: KeyList) = KeyCombination(modifiers, key.presentation)
    operator fun plus(modifier: KeyModifier) = KeyCombination(modifiers + modifier, key)

    override fun toString() = (modifiers.map { it.presentation } + listOfNotNull(key)).joinToString("+")
}

/** Named keys. */
enum class KeyList(val presentation: String) {
    SPACE("Space")
}

val ALT = KeyModifier("Alt")
val CMD = KeyModifier("Cmd")
val CTRL = KeyModifier("Ctrl")
val SHIFT = KeyModifier("Shift")

/** What newKeyStroke's block fills in. */
class KeyStrokeBuilder(val id: String) {
    var name: String = id
    internal val bindings = LinkedHashMap<UserOS?, KeyCombination>()
}

/** Binds the combination for that operating system; without one, for every system that has no binding of its own. */
fun KeyStrokeBuilder.bind(os: UserOS? = null, combination: () -> KeyCombination) {
    bindings[os] = combination()
}

/** A shortcut bean: id (also the localizer key of its description), name and key bindings. */
fun newKeyStroke(id: String, init: KeyStrokeBuilder.() -> Unit): LocalizedKeyStroke {
    val builder = KeyStrokeBuilder(id).apply(init)
    return LocalizedKeyStroke(id).apply {
        name = builder.name
        builder.bindings.forEach { (os, combination) -> bind(os, combination.toString()) }
    }
}
