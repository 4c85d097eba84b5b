/*
 * Logs to the security logger when a script is created whose workflow has at least one project
 * usage, listing the projects of the script's own active usages. getProjectsString is shared with
 * the usage audit listener and formats usages as a bracketed, comma-separated list of project
 * names.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptsAuditListener extends EntityAdapter<Entity> {

	/**
	 * Logger named security, also used by the usage audit listener.
	 */
	final static Log securityLog = LogFactory.getLog("security");

	public void addedSync(Entity added) {
		Iterable<Entity> usages = WorkflowMethods.getProjectUsages(AssociationSemantics.getToOne(added, "workflow"));
		// The check looks at the workflow's usages, while the logged list comes from the script's
		// usages and can still be empty, which prints the placeholder.
		if (QueryOperations.isEmpty(usages)) {
			return;
		}
		securityLog.info("Script [" + PrimitiveAssociationSemantics.get(added, "name", String.class, null) + "] added and attached to projects: " + getProjectsString(WorkflowRuleMethods.getActiveUsages(added)));
	}

	/**
	 * Returns the placeholder when there are no usages; otherwise, for usages in projects A and B
	 * the result is [A, B], with a missing project name replaced by IssueFolderImpl's null name.
	 */
	static String getProjectsString(Iterable<Entity> usages) {
		if (QueryOperations.isEmpty(usages)) {
			return "<no projects>";
		}
		StringBuilder builder = new StringBuilder().append("[").append(IterableUtils.join(Sequence.fromIterable(usages).select(new ISelector<Entity, String>() {
			public String select(Entity it) {
				return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "project"), "name", String.class, IssueFolderImpl.getNullName());
			}
		}), ", ")).append("]");
		return builder.toString();
	}
}
