// Stand-in for the host's issue attachments (legacy persistent class of "IssueAttachment"): making
// an attachment from its content; see README, "Stand-ins".
package jetbrains.charisma.persistent;

import java.io.InputStream;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueAttachmentImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "IssueAttachment";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** A new attachment, not yet on an issue; a null content is set later (blob "content"), then init() is called. */
  public static Entity constructor(InputStream content, String name, String charset, String mimeType) {
    Entity attachment = ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    attachment.setProperty("name", name);
    if (charset != null) {
      attachment.setProperty("charset", charset);
    }
    if (mimeType != null) {
      attachment.setProperty("mimeType", mimeType);
    }
    if (content != null) {
      attachment.setBlob("content", content);
      ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, __ENTITY_TYPE__)).init(attachment);
    }
    return attachment;
  }

  /** Fills in what follows from the content: creation time, author and size. */
  public void init(Entity attachment) {
    attachment.setProperty("created", System.currentTimeMillis());
    Entity author = CurrentUserProvider.getCurrentUser();
    if (author != null) {
      attachment.setLink("author", author);
    }
    long size = attachment instanceof TransientEntityImpl ? ((TransientEntityImpl) attachment).getBlobSize("content") : -1;
    if (size >= 0) {
      attachment.setProperty("size", size);
    }
  }
}
