// Stand-in for the host's data model metadata: entity type hierarchy and owned (child) links.
package com.jetbrains.teamsys.dnq.database

import java.util.concurrent.ConcurrentHashMap

object EntityModel {
    private val superTypes = ConcurrentHashMap<String, String>()
    private val childLinks = ConcurrentHashMap<String, MutableSet<String>>()

    fun registerSuperType(type: String, superType: String) {
        if (type != superType) superTypes[type] = superType
    }

    fun superTypeOf(type: String): String? = superTypes[type]

    fun isA(type: String, base: String): Boolean {
        var t: String? = type
        while (t != null) {
            if (t == base) return true
            t = superTypes[t]
        }
        return false
    }

    /** The type and its ancestors, nearest first. */
    fun lineage(type: String): List<String> = generateSequence(type) { superTypes[it] }.toList()

    /** Entities linked under this name are owned: they are deleted with the owner. */
    fun registerChildLink(type: String, link: String) {
        childLinks.getOrPut(type) { ConcurrentHashMap.newKeySet() }.add(link)
    }

    fun childLinksOf(type: String): Set<String> = lineage(type).flatMap { childLinks[it] ?: emptySet<String>() }.toSet()

    private val requiredLinks = ConcurrentHashMap<String, MutableSet<String>>()

    /** An entity can't be without the target of this link: deleting the target deletes the entity. */
    fun registerRequiredLink(type: String, link: String) {
        requiredLinks.getOrPut(type) { ConcurrentHashMap.newKeySet() }.add(link)
    }

    fun isRequiredLink(type: String, link: String): Boolean = lineage(type).any { requiredLinks[it]?.contains(link) == true }
}
