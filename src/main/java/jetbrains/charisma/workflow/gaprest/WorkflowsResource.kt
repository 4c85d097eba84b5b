/*
 * Serves workflows under admin/workflows. It lists them behind permission checks and imports a zip
 * archive from a multipart upload. It exports a workflow as a zip download, both by a provided
 * name and from each element's own sub-resource. Element lookup tries the base id lookup first,
 * then a case-insensitive match on the workflow name. Import and export both stage data in
 * temporary files that are removed once the request completes or fails.
 */
package jetbrains.charisma.workflow.gaprest

import java.io.File
import java.io.IOException
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.scripts.persistence.WorkflowImpl
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.fileupload.servlet.ServletFileUpload
import org.apache.commons.io.IOUtils

@Path("admin/workflows") class WorkflowsResource : XodusRootEntitySequenceResource(transientEntityStore, WorkflowImpl::class.java to Workflow::class.java, securityFilter = rootSecurityFilter) {
    private val fileUpload = ServletFileUpload()

    /**
     * Reading requires UPDATE_PROJECT or ADMIN_READ_APP; either one is enough.
     */
    override fun assertAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.UPDATE_PROJECT) || loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
    }

    /**
     * Updating requires UPDATE_PROJECT or ADMIN_UPDATE_APP.
     */
    override fun assertUpdateAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.UPDATE_PROJECT) || loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))
    }

    override fun getAll(): Sequence<DatabaseEntity> = super.getAll()

    @Path("restoreStatus") fun restoreStatus(): Resource<WorkflowsRestoreStatus> = SingleValueWithSubResources(WorkflowsRestoreStatus())

    @Consumes("multipart/form-data")
    @POST
    @Path("import")
    fun import_(@Context request: HttpServletRequest): DatabaseEntity {
        val fileItemIterator = fileUpload.getItemIterator(request)

        // Only the first uploaded part is read; any further parts are ignored.
        return if (fileItemIterator.hasNext()) {
            val fileItem = fileItemIterator.next()
            val file = File.createTempFile("youtrack-", "-workflow-import.tmp")
            // The upload is copied to disk before the name check. The missing-name path below
            // therefore deletes the file itself, since it runs outside the try/finally.
            fileItem.openStream().use { input -> file.outputStream().use { IOUtils.copy(input, it) } }

            if (fileItem.name == null) {
                file.delete()
                throw BadRequestException("Workflow archive file name is missing from Content-Disposition")
            }

            try {
                // Everything before the last dot is kept: "my-flow.zip" becomes "my-flow", and a
                // name with no dot is used whole.
                val fileNameWithoutExtension = fileItem.name.substringBeforeLast(".")

                // name checks apply only to workflows that don't exist yet
                if (WorkflowImpl.find(fileNameWithoutExtension) == null) {
                    Workflow.assertNameForUserWorkflow(fileNameWithoutExtension)
                    fileNameWithoutExtension.assertValidModuleName()
                }

                // The archive is closed by use() as soon as the update returns, before the result
                // is wrapped.
                val imported = ZipFile(file).use {
                    WorkflowImpl.update(fileNameWithoutExtension, it, true, false)
                }

                typeMapping.wrap(imported)
            } catch (e: SecurityException) {
                throw ForbiddenException(e.message)
            } catch (e: IOException) {
                e.printStackTrace()
                throw BadRequestException(e.message)
            } finally {
                file.delete()
            }
        } else {
            throw BadRequestException("No files uploaded for import")
        }
    }

    @GET
    @Produces("application/zip")
    @Path("jetbrains/{name}")
    fun getProvidedZip(@PathParam("name") name: String) = createZip("@jetbrains/" + name)

    /**
     * Scans all workflows and takes the first whose name matches ignoring case. Its zip is written
     * to a temp file, and the file is streamed back as the response body. If no workflow matches,
     * it throws elementNotFound for the requested id.
     */
    private fun createZip(id: String): Response {
        getAll().firstOrNull { (it as Workflow).name.equals(id, ignoreCase = true) }?.let { workflow ->
            workflow as Workflow
            val file = File.createTempFile(id, ".zip")

            try {
                workflow.xdEntity.zipToFile(file)
            } catch (e: Throwable) {
                // If the partial file cannot be deleted now, it is scheduled for deletion at JVM
                // exit.
                if (!file.delete()) {
                    file.deleteOnExit()
                }
                // Runtime exceptions are rethrown unchanged; any other throwable is wrapped in a
                // RuntimeException.
                throw e as? RuntimeException ?: RuntimeException(e)
            }

            // The download name comes from the stored workflow name, not from the requested
            // casing. The temp file is deleted once it has been sent.
            val body = StreamingOutput { out -> try { file.inputStream().use { it.copyTo(out) } } finally { file.delete() } }
            return Response.ok(body).header("Content-Disposition", "attachment; filename=\"${workflow.name}.zip\"").build()
        }

        throw elementNotFound(id)
    }

    override fun getElementById(id: String) =
        try {
            // On NotFoundException, the name match is tried. If that also fails, the original
            // exception is rethrown, not a new one.
            super.getElementById(id)
        } catch (e: NotFoundException) {
            // fall back to a case-insensitive lookup by workflow name
            getAll().firstOrNull { (it as Workflow).name.equals(id, ignoreCase = true) }?.let(this::getElementResource) ?: throw e
        }

    override fun getElementResource(element: DatabaseEntity): Any {
        // Each element resource adds a zip download that uses the element's stored workflow name.
        class WorkflowElementResource : RootSequenceElementResource<DatabaseEntity>(element, this@WorkflowsResource), DelegateBasedSubResourceGetter<DatabaseEntity> {
            @GET
            @Produces("application/zip") fun getProvidedZip(): Any = createZip((element as Workflow).name)
        }

        return WorkflowElementResource()
    }
}
