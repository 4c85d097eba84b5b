/*
 * Writes security-log entries when script usages are created or their enabled flag changes. When a
 * usage of an already persisted script is created, it gathers that script's usages from
 * getActiveUsages that are still new in the current transaction. It logs them in one entry naming
 * all their projects, written only on the callback for the first of them. Usages created for a
 * script that is itself new are not logged here.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class ScriptUsagesAuditListener extends EntityAdapter<Entity> {

	public void addedSync(Entity added) {
		Entity script = AssociationSemantics.getToOne(added, "script");
		if (EntityOperations.isNew(script)) {
			return;
		}
		Iterable<Entity> newActiveUsages = getNewActiveUsages(script);
		// log once per script, on the first of its new usages
		if (equal(QueryOperations.getFirst(newActiveUsages), added)) {
			ScriptsAuditListener.securityLog.info("Script [" + PrimitiveAssociationSemantics.get(script, "name", String.class, null) + "] attached to projects: " + ScriptsAuditListener.getProjectsString(newActiveUsages));
		}
	}

	/**
	 * Usages from getActiveUsages that are still new, that is, created in the current transaction.
	 */
	private Iterable<Entity> getNewActiveUsages(Entity script) {
		return Sequence.fromIterable(WorkflowRuleMethods.getActiveUsages(script)).where(new IWhereFilter<Entity>() {

			public boolean accept(Entity it) {
				return EntityOperations.isNew(it);
			}
		});
	}

	public void updatedSync(Entity old, Entity current) {
		// Logs only when enabled changed: the message says attached when it is now true and
		// detached when false, followed by the project name or the null-name placeholder.
		if (EntityOperations.hasChanges((TransientEntity) old, new String[]{"enabled"})) {
			ScriptsAuditListener.securityLog.info("Script [" + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(current, "script"), "name", String.class, null) + "] " + (PrimitiveAssociationSemantics.get(current, "enabled", Boolean.class, null) ? " attached to project " : " detached from project ") + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(current, "project"), "name", String.class, IssueFolderImpl.getNullName()));
		}
	}

	/**
	 * Null-tolerant equality: two nulls are equal, and a null first value never equals a non-null
	 * second.
	 */
	private static boolean equal(Object first, Object second) {
		if (first != null) {
			return first.equals(second);
		}
		return first == second;
	}
}
