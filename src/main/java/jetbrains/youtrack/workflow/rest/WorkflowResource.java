/*
 * REST resource under /workflow for listing, downloading, uploading and deleting workflow
 * packages, with each request wrapped by @Transactional and answered as XML or JSON unless a
 * method overrides the type. Endpoints that name a workflow go through checkAccess, which resolves
 * the name, rejects missing, optionally read-only, and non-MPS-package workflows, and then asks
 * the workflow itself for an access-denied message for the requested operation. Upload hands each
 * multipart file to WorkflowImpl.update and can attach every rule of the result to a project;
 * upload and delete flush the session before answering 204. The types endpoint returns project
 * metadata with every dateTime field retyped to the "instant" type.
 */
package jetbrains.youtrack.workflow.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.customfields.meta.Workflow;
import jetbrains.charisma.persistence.customfields.meta.WorkflowRule;
import jetbrains.charisma.persistence.customfields.meta.Workflows;
import jetbrains.charisma.persistence.customfields.meta.YCustomField;
import jetbrains.charisma.persistence.customfields.meta.YProject;
import jetbrains.charisma.persistence.customfields.meta.YProjects;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.charisma.persistence.customfields.meta.YTypeReference;
import jetbrains.charisma.persistence.customfields.meta.YWorkflowVersion;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.HasPermissionSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.scripts.ydata.YDataLoader;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.controller.CentralManager;

@Transactional
@Path("/workflow")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class WorkflowResource implements Resource {
  // Shared by all instances; used for upload info lines and stub generation errors.
  protected static Log log = LogFactory.getLog(WorkflowResource.class);

  @GET
  @Path("/editable")
  public Response get_Editable(@QueryParam("workflowName") String workflowName) {
    // When a name is given, UPDATE access on that workflow is checked, and read-only workflows
    // are refused. Without a name, the user needs UPDATE_PROJECT or ADMIN_READ_APP.
    if ((workflowName != null) && (workflowName.length() > 0)) {
      // Throws not-found or forbidden on failure; read-only workflows are refused because the flag
      // is true.
      checkAccess(workflowName, Operation.UPDATE, true);
    } else {
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.UPDATE_PROJECT, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) && !((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        String message = String.format("You have no permission to read workflows.");
        throw new ForbiddenException(message);
      }
    }

    // The answer is an empty 200, so callers learn whether editing is allowed only from the status
    // code.
    return Response.ok().build();
  }

  @GET
  @Path("/version")
  public YWorkflowVersion get_Version() {
    // Built from the application name, version and build reported by the central manager bean.
    return new YWorkflowVersion(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(), ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion(), ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild());
  }

  @GET
  @Path("/types")
  public YProjects get_Types(@QueryParam("projectId") String projectId) {
    // Requires UPDATE_PROJECT for any project (null scope); projectId is passed unchanged to the
    // data loader.
    HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, null);
    return retrieveAndTransformYProjects(projectId);
  }

  @GET
  @Path("/stubs")
  @Produces("application/text")
  public Response get_Stubs() {
    HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, null);
    try {
      // Stubs are sent as a "stubs.js" attachment; any failure, checked or not, is logged and
      // turned into a 500 instead of propagating.
      return Response.ok().entity(((YDataLoader) ServiceLocator.getBean("yDataLoader")).getWorkflowJsStubs()).header("Content-Disposition", "attachment; filename=\"stubs.js\"").build();
    } catch (Throwable t) {
      if (log.isErrorEnabled()) {
        log.error("", t);
      }
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/model")
  @Produces("application/octet-stream")
  public InputStream get_Model(@QueryParam("workflowName") String workflowName) {
    // Streams the raw "content" blob of the workflow's linked "model" entity after READ access
    // passes and the workflow is not read-only.
    Entity workflow = checkAccess(workflowName, Operation.READ, true);
    return PrimitiveAssociationSemantics.<InputStream>getBlob(AssociationSemantics.getToOne(workflow, "model"), "content");
  }

  @GET
  @Path("/distributive/{fileName}")
  @Produces("application/zip")
  public Response get_DistributiveFileName(@PathParam("fileName") String fileName) {
    String workflowName = fileName;
    // A trailing ".zip" is stripped before lookup, so "MyFlow.zip" and "MyFlow" both resolve the
    // workflow "MyFlow"; the header adds ".zip" back, giving "MyFlow.zip" either way.
    if (workflowName.endsWith(".zip")) {
      workflowName = StringUtils.substring(workflowName, 0, workflowName.length() - 4);
    }
    Entity workflow = checkAccess(workflowName, Operation.READ, true);
    // Returns the same model blob as /model, only labelled as a zip attachment.
    return Response.ok().entity(PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(workflow, "model"), "content")).header("Content-Disposition", "attachment; filename=\"" + workflowName + ".zip" + "\"").build();
  }

  @GET
  public Workflows get() {
    List<Workflow> workflows = ListSequence.fromList(new ArrayList<Workflow>());
    // Only workflows that pass READ access, are not read-only, and are MPS packages are listed.
    Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("Workflow")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // read-only workflows or workflows not associated with MPS packages are not reported 
        return ((WorkflowImpl) DnqUtils.getPersistentClassInstance(it, "Workflow")).isAccessible(Operation.READ, it) && !(PrimitiveAssociationSemantics.get(it, "readOnly", Boolean.class, null)) && ((WorkflowImpl) DnqUtils.getPersistentClassInstance(it, "Workflow")).isMpsPackage(it);
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Each entry carries name, read-only flag, update time and the updater's login, with "<no
        // user>" used as the login fallback.
        Workflow workflow = new Workflow(PrimitiveAssociationSemantics.get(it, "name", String.class, null), PrimitiveAssociationSemantics.get(it, "readOnly", Boolean.class, null), PrimitiveAssociationSemantics.get(it, "updated", null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "updatedBy"), "login", String.class, "<no user>"));

        // Each rule becomes its name plus the names of the projects it is attached to, using
        // IssueFolderImpl.getNullName() when a project name is null.
        Iterable<WorkflowRule> workflowRules = Sequence.fromIterable(AssociationSemantics.getToMany(it, "rules")).select(new ISelector<Entity, WorkflowRule>() {
          public WorkflowRule select(Entity rule) {
            WorkflowRule workflowRule = new WorkflowRule(PrimitiveAssociationSemantics.get(rule, "name", String.class, null));
            workflowRule.setProjects(Sequence.fromIterable(WorkflowRuleMethods.getAttachedProjects(rule)).select(new ISelector<Entity, String>() {
              public String select(Entity project) {
                return PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
              }
            }).toListSequence());
            return workflowRule;
          }
        });

        // The rule mapping is copied into a list before the entry is added to the result.
        workflow.setRules(Sequence.fromIterable(workflowRules).toListSequence());
        ListSequence.fromList(workflows).addElement(workflow);
      }
    });
    return new Workflows(workflows);
  }

  @POST
  public Response post(@QueryParam("autoAttachNewRulesToProjectId") String autoAttachNewRulesToProjectId) {
    // Each uploaded file is handled on its own; the project lookup and permission check are
    // repeated per file.
    for (DiskFileItem f : Sequence.fromIterable(FileUploadRequestProcessor.<DiskFileItem>getFileItems())) {
      if (log.isInfoEnabled()) {
        log.info("Uploading workflow package [" + f.getName() + "]");
      }

      final Entity project;
      if (autoAttachNewRulesToProjectId != null && autoAttachNewRulesToProjectId.length() > 0) {
        // An unknown project id raises 404 before that file is passed to update.
        project = ProjectImpl.findProject(autoAttachNewRulesToProjectId);

        if (EntityOperations.equals(project, null)) {
          throw new RESTNotFoundException("Project is not found [" + autoAttachNewRulesToProjectId + "]");
        }
      } else {
        project = null;
      }

      final Entity workflow;
      try {
        // SecurityException from update maps to 403 and IOException to 400, so the remaining files
        // are not processed.
        workflow = WorkflowImpl.update(f);
      } catch (SecurityException e) {
        throw new ForbiddenException(e.getMessage());
      } catch (IOException ex) {
        throw new BadRequestException(ex.getMessage());
      }

      if (!EntityOperations.equals(project, null)) {
        // The UPDATE check on the project happens only after the workflow has been updated; if it
        // fails a 403 is thrown.
        if (!((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), project)) {
          throw new ForbiddenException("No rights to attach workflow to project [" + autoAttachNewRulesToProjectId + "]");
        }

        // Every rule in the uploaded workflow's "rules" association is attached to the chosen
        // project.
        Sequence.fromIterable(AssociationSemantics.getToMany(workflow, "rules")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            WorkflowRuleMethods.attach(it, project);
          }
        });
      }
    }
    // The session is flushed once, after all files are applied, before answering 204.
    DnqUtils.getCurrentTransientSession().flush();
    return Response.status(Response.Status.NO_CONTENT).build();
  }

  @DELETE
  @Path("/{workflowName}")
  public Response delete_WorkflowName(@PathParam("workflowName") String workflowName) {
    // Passing false lets read-only workflows be deleted, but they still must be MPS packages and
    // pass the DELETE access check.
    Entity workflow = checkAccess(workflowName, Operation.DELETE, false);
    EntityOperations.<Entity>remove(workflow);
    DnqUtils.getCurrentTransientSession().flush();
    return Response.status(Response.Status.NO_CONTENT).build();
  }

  // Checks run in a fixed order: not found gives 404, read-only (when the flag is set) gives 403,
  // non-MPS package gives 403, then the workflow's own access check; the found entity is returned
  // only if all pass.
  private Entity checkAccess(String workflowName, Operation operation, boolean forReadingOrEditing) {
    Entity workflow = WorkflowImpl.find(workflowName);
    if (EntityOperations.equals(workflow, null)) {
      throw new RESTNotFoundException("Workflow is not found [" + workflowName + "]");
    }
    if (forReadingOrEditing && PrimitiveAssociationSemantics.get(workflow, "readOnly", Boolean.class, null)) {
      throw new ForbiddenException("Workflow [" + workflowName + "] is 'read only'");
    }
    if (!((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).isMpsPackage(workflow)) {
      throw new ForbiddenException("Workflow [" + workflowName + "] can not be retrieved via this resource");
    }
    checkAccess(workflow, operation);
    return workflow;
  }

  private void checkAccess(@NotNull Entity workflow, Operation operation) {
    // A non-null message means the operation is denied, and that message becomes the 403 text.
    String message = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).getAccessMessage(operation, workflow);
    if (message != null) {
      throw new ForbiddenException(message);
    }
  }

  // Bundles, types and groups are passed through unchanged; only each project and the project
  // defaults are rebuilt with dateTime fields moved to the "instant" type.
  public YProjects retrieveAndTransformYProjects(String projectId) {
    YProjects yProjects = ((YDataLoader) ServiceLocator.getBean("yDataLoader")).getYProjects(projectId);
    final YType dateType = findDateType(yProjects.getTypes());
    return new YProjects(
      yProjects.getBundles(),
      yProjects.getTypes(),
      ListSequence.fromList(yProjects.getProjects()).select(new ISelector<YProject, YProject>() {
        public YProject select(YProject it) {
          return replaceDateTimeToDate(it, dateType);
        }
      }).toListSequence(),
      replaceDateTimeToDate(yProjects.getProjectDefaults(), dateType),
      yProjects.getGroups()
    );
  }

  private YProject replaceDateTimeToDate(YProject yProject, final YType dateType) {
    Iterable<YCustomField> modifiedFields = ListSequence.fromList(yProject.getFields()).select(new ISelector<YCustomField, YCustomField>() {
      public YCustomField select(YCustomField it) {
        if (nullSafeEquals(it.getType().getName(), "dateTime")) {
          // The copy keeps name, localized name, domain and id, and keeps the original cardinality
          // while pointing at the instant type; a field named "Due" of type dateTime becomes an
          // instant field with the same cardinality, and all other fields are returned as they
          // were.
          YCustomField newField = new YCustomField(it.getName(), it.getLocalizedName(), it.getDomain(), it.getId());
          newField.setTypeRef(new YTypeReference(dateType, it.getTypeRef().getCardinality()));
          return newField;
        }
        return it;
      }
    });
    // The rebuilt project keeps its name and links; only the field list differs.
    return new YProject(yProject.getName(), Sequence.fromIterable(modifiedFields).toListSequence(), yProject.getLinks());
  }

  private YType findDateType(List<YType> yTypes) {
    return ListSequence.fromList(yTypes).findFirst(new IWhereFilter<YType>() {
      public boolean accept(YType it) {
        // The date type is chosen by its name "instant", taking the first match in the list.
        return nullSafeEquals(it.getName(), "instant");
      }
    });
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    // Two nulls count as equal; null against "dateTime" is false, and a non-null name is compared
    // with equals, so a type with no name never matches.
    return a != null ? a.equals(b) : a == b;
  }
}
