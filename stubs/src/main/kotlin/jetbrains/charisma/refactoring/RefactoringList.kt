// Stand-in for the host's data refactorings: a list of them that the host applies at start, in
// order, each only once; see README, "Stand-ins".
package jetbrains.charisma.refactoring

abstract class RefactoringList {
    abstract val refactorings: List<Refactoring>
}
