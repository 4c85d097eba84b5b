// Stand-in for the host's web framework: the files uploaded with the current (multipart) request.
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import webr.framework.controller.BaseApplication;

public class FileUploadRequestProcessor {
  private static final String ITEMS = FileUploadRequestProcessor.class.getName() + ".items";

  /** The uploaded files (form fields left out); read once per request. */
  @SuppressWarnings("unchecked")
  public static <T> Iterable<T> getFileItems() {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null || !ServletFileUpload.isMultipartContent(request)) {
      return Collections.emptyList();
    }
    List<FileItem> items = (List<FileItem>) request.getAttribute(ITEMS);
    if (items == null) {
      try {
        items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
      } catch (FileUploadException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
      items.removeIf(FileItem::isFormField);
      request.setAttribute(ITEMS, items);
    }
    return (Iterable<T>) items;
  }
}
