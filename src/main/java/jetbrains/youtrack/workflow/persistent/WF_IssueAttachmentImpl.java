/*
 * Creates issue attachments from raw streams and deletes them through their issue. An import
 * builds the attachment entity first. It then spools the stream into a temporary file from the
 * scripting context, stores that file as the "content" blob and runs the attachment's init. If any
 * step fails, the half-built entity is removed and the error is logged and rethrown. Deletion does
 * not remove the entity directly; it goes through the owning issue's removeAttachment.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"UnusedDeclaration", "Convert2Lambda", "Anonymous2MethodRef"})
public class WF_IssueAttachmentImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "WF_IssueAttachment";
  protected static Log log = LogFactory.getLog(WF_IssueAttachmentImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  private static Entity constructor() {
    return ((WF_IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  // Reads the "issue" link twice: once to pick the Issue implementation and once as the issue
  // argument to removeAttachment.
  public static void delete(Entity attachment) {
    ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(attachment, "issue"), "Issue")).removeAttachment(attachment, AssociationSemantics.getToOne(attachment, "issue"));
  }

  public static Entity importAttachment(InputStream content, String name, String charset, String mimeType) {
    // From this point the entity exists in the store, so every later failure has to remove it; the
    // catch block below does that.
    final Entity attachment = IssueAttachmentImpl.constructor(null, name, charset, mimeType);
    try {
      PrimitiveAssociationSemantics.setBlob(attachment, "content", copyAttachmentStreamToTemporaryFile(content));
      ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).init(attachment);
      return attachment;
    } catch (Exception e) {
      EntityOperations.remove(attachment);
      if (log.isErrorEnabled()) {
        log.error("Problem with importing attachment", e);
      }
      // Callers always get an unchecked exception, even for I/O errors, and the underlying cause
      // is kept.
      throw new RuntimeException("Problem with importing attachment", e);
    }
  }

  // Copies the whole stream into a new temporary file with the "importAttachment" prefix and
  // ".blob" suffix and returns that file. The caller's input stream is closed here whether or not
  // the copy succeeds, so it cannot be reused afterwards.
  private static File copyAttachmentStreamToTemporaryFile(final InputStream content) throws IOException {
    final File result = ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get().createTempFile("importAttachment", ".blob");
    final FileOutputStream fileStream = new FileOutputStream(result);
    final BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
    try {
      IOUtils.copy(content, bufferedStream);
      // The flush pushes buffered bytes into the file before the finally block closes the streams.
      bufferedStream.flush();
    } finally {
      // Closes the wrapper first, then the file stream it wraps, then the caller's input.
      bufferedStream.close();
      fileStream.close();
      content.close();
    }
    return result;
  }

}
