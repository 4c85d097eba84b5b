/*
 * Serves a workflow as a zip download through a web dispatch action keyed by an "id" parameter.
 * Inside one transaction it converts the id to a string, finds the Workflow entity whose id text
 * matches, and checks READ access, answering not-found or forbidden otherwise. It then writes the
 * loaded project data as XML to a temp file and has the workflow zip itself together with that
 * file into a second temp file. The returned response action streams that zip to the client and
 * deletes it afterwards, so the file name and zip are the only state carried from the transaction
 * to the response.
 */
package jetbrains.youtrack.workflow.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import jetbrains.charisma.misc.FileUtil;
import jetbrains.charisma.persistence.customfields.meta.YProjects;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.scripts.ydata.YDataLoader;

import org.apache.commons.io.IOUtils;

import webr.framework.runtime.response.ResponseAction;

/**
 * Registered under the name "WorkflowDistributive"; each call to createAction builds a fresh
 * Action holding the raw id value for one request.
 */
public class WorkflowDistributive_DispatchAction extends ActionFactory {
  public WorkflowDistributive_DispatchAction() {
    super("WorkflowDistributive");
  }

  public ActionController createAction(String idParameter, final String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      // The raw value is bound under the name "id", which is the single name returned by
      // getActionParameterNames and the key later read through getActionParameters().
      setIdParameter(new IdParameter("id", idParameter));
    }

    @Override
    protected String[] getActionParameterNames() {
      return new String[]{"id"};
    }

    @Override
    protected ResponseAction doEnterAction() {

      // Lookup, permission check and zip building all run inside one transaction via _Txn.eval;
      // the ResponseAction returned from it runs later and touches only the prepared name and
      // file.
      return _Txn.eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
        public ResponseAction invoke() {
          final String fileName;
          // A null or zero-length id after conversion gives not-found before any query is made.
          if (isEmpty((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(getActionParameters().get("id"), String.class.getName()))) {
            return ResponseFactory.getInstance().getNotFoundResponse(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowDistributive_DispatchAction.Workflow_package_file_name_is_empty"));
          }

          // Scans every Workflow entity and keeps the first whose entity id, turned to text with
          // toString, equals the converted id; no match leaves workflow null.
          final Entity workflow = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("Workflow")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return it.getId().toString().equals((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(getActionParameters().get("id"), String.class.getName()));
            }
          }));
          if (EntityOperations.equals(workflow, null)) {
            return ResponseFactory.getInstance().getNotFoundResponse((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowDistributive_DispatchAction.Workflow_is_not_found_{0}", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(getActionParameters().get("id"), String.class.getName()))));
          }
          // The workflow name is read here and reused as the download file name in the
          // Content-Disposition header.
          fileName = PrimitiveAssociationSemantics.get(workflow, "name", String.class, null);
          if (!((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).isAccessible(Operation.READ, workflow)) {
            return ResponseFactory.getInstance().getForbiddenResponse((((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowDistributive_DispatchAction.Workflow_access_denied")));
          }
          final Wrappers._T<File> file = new Wrappers._T<File>();
          try {
            File cfFile = File.createTempFile("customFields", ".xml");

            // Project data is fetched with a null project id and written with JAXB; JAXB_FRAGMENT
            // suppresses the XML declaration and the JAXBElement gives the root element the name
            // "instance".
            YProjects cfData = ((YDataLoader)ServiceLocator.getBean("yDataLoader")).getYProjects(null);
            JAXBContext context = JAXBContext.newInstance(YProjects.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            JAXBElement<YProjects> element = new JAXBElement<YProjects>(new QName("instance"), YProjects.class, cfData);
            try (FileWriter writer = new FileWriter(cfFile)) {
              marshaller.marshal(element, writer);
            }

            // The zip handle is stored in the wrapper before zipping so that the catch block can
            // remove a partly written zip if zip or anything after it throws.
            file.value = FileUtil.createTempFile("workflow", ".zip");
            ((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).zip(file.value, Sequence.<File>singleton(cfFile), workflow);
            cfFile.delete();
          } catch (Throwable e) {
            // If delete fails, the zip is scheduled for deletion at JVM exit; checked throwables
            // are wrapped in RuntimeException so they can leave the transaction callback, which
            // declares none.
            if (file.value != null && !(file.value.delete())) {
              file.value.deleteOnExit();
            }
            throw (e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e));
          }
          return new ResponseAction() {
            public void doAction(HttpServletResponse response) throws IOException {
              response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + ".zip" + "\"");
              // Length is taken from the finished zip on disk and narrowed to int for the header.
              response.setContentLength((int) file.value.length());
              response.setContentType("application/zip");
              try (FileInputStream in = new FileInputStream(file.value)) {
                IOUtils.copy(in, response.getOutputStream());
              } finally {
                // The temp zip is removed after the copy, whether it succeeded or not.
                if (file.value != null && !(file.value.delete())) {
                  file.value.deleteOnExit();
                }
              }
            }
          };
        }
      });
    }

    /**
     * True only for null or a zero-length string; a value such as " " counts as not empty.
     */
    public static boolean isEmpty(String str) {
      return str == null || str.length() == 0;
    }
  }
}
