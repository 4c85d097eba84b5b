// Stand-in for the host's scripts: the persistent class of "Workflow" entities (script packages:
// name, title, rules, autoAttach, readOnly, isMpsPackage, allowAutoUpdate, updated, updatedBy,
// minimalApiVersion, version, originalScriptsCount, blob "readme", child "model" of an old MPS
// package). A package travels as a zip of package.json, README.md and one .js file per rule;
// see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.gaprest.db.AccessMessages;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContext;

public class WorkflowImpl extends BasePersistentClassImpl implements AccessMessages {
  public static final String ENTITY_TYPE = "Workflow";
  public static final String PACKAGE_JSON = "package.json";
  public static final String README = "README.md";
  private static final ObjectMapper JSON = new ObjectMapper();

  public WorkflowImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(ENTITY_TYPE, this);
  }

  public static Entity constructor(String name) {
    Entity workflow = new WorkflowImpl()._constructor(ENTITY_TYPE);
    PrimitiveAssociationSemantics.set(workflow, "name", name);
    return workflow;
  }

  /** The workflow with exactly this name, or null. */
  public static Entity find(String name) {
    if (name == null) {
      return null;
    }
    for (Entity workflow : QueryOperations.<Entity>queryGetAll(ENTITY_TYPE)) {
      if (name.equals(workflow.getProperty("name"))) {
        return workflow;
      }
    }
    return null;
  }

  /**
   * Makes or updates the workflow from a package zip: one rule per .js file (the path without
   * ".js" is the rule's name; rules without a file are deleted), package.json gives title,
   * version and minimalApiVersion, README.md the readme.
   *
   * @param checkAccess whether the current user must be allowed to update an existing workflow
   *                    (SecurityException if not)
   * @param readOnly    whether a workflow made here is read-only
   */
  public static Entity update(String name, ZipFile zip, boolean checkAccess, boolean readOnly) throws IOException {
    Map<String, byte[]> files = readZip(zip);
    return updateFromFiles(name, files, checkAccess, readOnly);
  }

  /** The same from an uploaded file; a zip without package.json is an old (MPS) package. */
  public static Entity update(DiskFileItem file) throws IOException {
    String name = FilenameUtils.getBaseName(file.getName());
    byte[] content = IOUtils.toByteArray(file.getInputStream());
    Map<String, byte[]> files = readZip(content);
    if (files.containsKey(PACKAGE_JSON)) {
      return updateFromFiles(name, files, true, false);
    }
    Entity workflow = findForUpdate(name, true);
    if (workflow == null) {
      workflow = constructor(name);
    }
    PrimitiveAssociationSemantics.set(workflow, "isMpsPackage", true);
    Entity model = AssociationSemantics.getToOne(workflow, "model");
    if (model == null) {
      model = DnqUtils.getCurrentTransientSession().newEntity("WorkflowModel");
      AggregationAssociationSemantics.setOneToOne(workflow, "model", "workflow", model);
    }
    PrimitiveAssociationSemantics.setBlob(model, "content", new java.io.ByteArrayInputStream(content));
    updateRules(workflow, files);
    resetUpdated(workflow);
    return workflow;
  }

  /** Replaces the workflow's content by the base64-encoded package zip (a bad archive is a bad request). */
  public static Entity updateFromBase64(String name, String base64) {
    try {
      return updateFromFiles(name, readZip(Base64.getDecoder().decode(base64)), true, false);
    } catch (IOException | IllegalArgumentException e) {
      throw new BadRequestException(e.getMessage(), e);
    } catch (SecurityException e) {
      throw new ForbiddenException(e.getMessage(), e);
    }
  }

  private static Entity updateFromFiles(String name, Map<String, byte[]> files, boolean checkAccess, boolean readOnly) throws IOException {
    if (!hasScripts(files)) {
      throw new IOException("The archive of workflow [" + name + "] holds no scripts");
    }
    Entity workflow = findForUpdate(name, checkAccess);
    if (workflow == null) {
      workflow = constructor(name);
      PrimitiveAssociationSemantics.set(workflow, "readOnly", readOnly);
    }
    PrimitiveAssociationSemantics.set(workflow, "isMpsPackage", false);
    byte[] packageJson = files.get(PACKAGE_JSON);
    if (packageJson != null) {
      JsonNode json = JSON.readTree(packageJson);
      setFromJson(workflow, json, "title");
      setFromJson(workflow, json, "version");
      setFromJson(workflow, json, "minimalApiVersion");
    }
    byte[] readme = files.get(README);
    if (readme != null) {
      workflow.setBlobString("readme", new String(readme, StandardCharsets.UTF_8));
    }
    updateRules(workflow, files);
    resetUpdated(workflow);
    return workflow;
  }

  private static Entity findForUpdate(String name, boolean checkAccess) {
    Entity workflow = find(name);
    if (workflow != null && checkAccess) {
      if (Boolean.TRUE.equals(workflow.getProperty("readOnly"))) {
        throw new SecurityException("Workflow [" + name + "] is read-only");
      }
      String message = ((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, ENTITY_TYPE)).getAccessMessage(Operation.UPDATE, workflow);
      if (message != null) {
        throw new SecurityException(message);
      }
    }
    return workflow;
  }

  private static void setFromJson(Entity workflow, JsonNode json, String property) {
    JsonNode value = json.get(property);
    if (value != null && !value.isNull()) {
      workflow.setProperty(property, value.asText());
    } else if (!"title".equals(property)) {
      workflow.deleteProperty(property);
    }
  }

  private static boolean hasScripts(Map<String, byte[]> files) {
    for (String path : files.keySet()) {
      if (path.endsWith(".js")) {
        return true;
      }
    }
    return false;
  }

  /** Rules as the .js files say: changed texts are written, missing rules made, others deleted. */
  private static void updateRules(Entity workflow, Map<String, byte[]> files) {
    Map<String, Entity> existing = new LinkedHashMap<String, Entity>();
    for (Entity rule : AssociationSemantics.getToMany(workflow, "rules")) {
      existing.put((String) rule.getProperty("name"), rule);
    }
    for (Map.Entry<String, byte[]> file : files.entrySet()) {
      if (!file.getKey().endsWith(".js")) {
        continue;
      }
      String ruleName = file.getKey().substring(0, file.getKey().length() - ".js".length());
      String text = new String(file.getValue(), StandardCharsets.UTF_8).replace("\r\n", "\n").replace("\r", "\n");
      Entity rule = existing.remove(ruleName);
      if (rule == null) {
        rule = ScriptImpl.constructor(ruleName);
        AggregationAssociationSemantics.setManyToOne(workflow, "rules", "workflow", rule);
      }
      if (!text.equals(PrimitiveAssociationSemantics.getBlobAsString(rule, "script"))) {
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(rule, "script", text);
      }
    }
    for (Entity removed : existing.values()) {
      AggregationAssociationSemantics.removeOneToMany(workflow, "rules", "workflow", removed);
      removed.delete();
    }
  }

  private static void resetUpdated(Entity workflow) {
    workflow.setProperty("updated", System.currentTimeMillis());
    Entity user = currentUser();
    if (user != null) {
      workflow.setLink("updatedBy", user);
    }
  }

  private static Entity currentUser() {
    CurrentUserProvider provider = ServiceLocator.tryGetBean("currentUser");
    return provider == null ? null : provider.get();
  }

  /** The files of a zip by path; a single top directory holding everything is dropped from the paths. */
  private static Map<String, byte[]> readZip(ZipFile zip) throws IOException {
    Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    Enumeration<ZipArchiveEntry> entries = zip.getEntries();
    while (entries.hasMoreElements()) {
      ZipArchiveEntry entry = entries.nextElement();
      if (!entry.isDirectory()) {
        try (InputStream in = zip.getInputStream(entry)) {
          files.put(entry.getName(), IOUtils.toByteArray(in));
        }
      }
    }
    return withoutTopDirectory(files);
  }

  private static Map<String, byte[]> readZip(byte[] content) throws IOException {
    Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(content))) {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        if (!entry.isDirectory()) {
          files.put(entry.getName(), IOUtils.toByteArray(in));
        }
      }
    }
    if (files.isEmpty()) {
      throw new IOException("Not a zip archive, or an empty one");
    }
    return withoutTopDirectory(files);
  }

  private static Map<String, byte[]> withoutTopDirectory(Map<String, byte[]> files) {
    if (files.isEmpty() || files.containsKey(PACKAGE_JSON)) {
      return files;
    }
    String first = files.keySet().iterator().next();
    int slash = first.indexOf('/');
    if (slash < 0) {
      return files;
    }
    String top = first.substring(0, slash + 1);
    for (String path : files.keySet()) {
      if (!path.startsWith(top)) {
        return files;
      }
    }
    Map<String, byte[]> result = new LinkedHashMap<String, byte[]>();
    for (Map.Entry<String, byte[]> e : files.entrySet()) {
      result.put(e.getKey().substring(top.length()), e.getValue());
    }
    return result;
  }

  /** The package zip of the workflow: package.json, README.md if any, one .js file per rule. */
  public static void writePackage(Entity workflow, OutputStream out) throws IOException {
    writeZip(workflow, Collections.<File>emptyList(), out);
  }

  public static String toBase64String(Entity workflow) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      writePackage(workflow, out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return Base64.getEncoder().encodeToString(out.toByteArray());
  }

  private static void writeZip(Entity workflow, Iterable<File> extraFiles, OutputStream target) throws IOException {
    ZipOutputStream zip = new ZipOutputStream(target);
    Set<String> written = new HashSet<String>();
    Entity model = AssociationSemantics.getToOne(workflow, "model");
    InputStream modelContent = model == null ? null : model.getBlob("content");
    if (isMps(workflow) && modelContent != null) {
      try (ZipInputStream in = new ZipInputStream(modelContent)) {
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
          written.add(entry.getName());
          zip.putNextEntry(new ZipEntry(entry.getName()));
          if (!entry.isDirectory()) {
            IOUtils.copy(in, zip);
          }
          zip.closeEntry();
        }
      }
    } else {
      ObjectNode json = JSON.createObjectNode();
      json.put("name", (String) workflow.getProperty("name"));
      for (String property : new String[]{"title", "version", "minimalApiVersion"}) {
        Object value = workflow.getProperty(property);
        if (value != null) {
          json.put(property, value.toString());
        }
      }
      written.add(PACKAGE_JSON);
      putEntry(zip, PACKAGE_JSON, JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(json));
      String readme = workflow.getBlobString("readme");
      if (readme != null) {
        written.add(README);
        putEntry(zip, README, readme.getBytes(StandardCharsets.UTF_8));
      }
      List<Entity> rules = new ArrayList<Entity>();
      for (Entity rule : AssociationSemantics.getToMany(workflow, "rules")) {
        rules.add(rule);
      }
      for (Entity rule : rules) {
        String text = PrimitiveAssociationSemantics.getBlobAsString(rule, "script");
        written.add(rule.getProperty("name") + ".js");
        putEntry(zip, rule.getProperty("name") + ".js", (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
      }
    }
    for (File extra : extraFiles) {
      if (written.add(extra.getName())) {
        putEntry(zip, extra.getName(), Files.readAllBytes(extra.toPath()));
      }
    }
    zip.finish();
  }

  private static void putEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(content);
    zip.closeEntry();
  }

  private static boolean isMps(Entity workflow) {
    return Boolean.TRUE.equals(workflow.getProperty("isMpsPackage"));
  }

  public boolean isMpsPackage(Entity workflow) {
    return isMps(workflow);
  }

  /** Every rule still has its shipped text, and none was added or removed. */
  public boolean isPredefinedUnmodified(Entity workflow) {
    Object count = workflow.getProperty("originalScriptsCount");
    if (!(count instanceof Number) || ((Number) count).intValue() <= 0) {
      return false;
    }
    int rules = 0;
    ScriptImpl scripts = new ScriptImpl();
    for (Entity rule : AssociationSemantics.getToMany(workflow, "rules")) {
      if (!scripts.isPredefinedUnmodified(rule)) {
        return false;
      }
      rules++;
    }
    return rules == ((Number) count).intValue();
  }

  /**
   * The workflow's content changed: it is stamped with the time and the current user, and it is
   * no longer replaced by the shipped version on start (allowAutoUpdate off; restoring turns it on).
   */
  public void resetUpdatedDate(Entity workflow) {
    resetUpdated(workflow);
    workflow.setProperty("allowAutoUpdate", false);
  }

  /** The user who last changed the workflow, else the workflow user. */
  public Entity getOwner(Entity workflow) {
    Entity updatedBy = AssociationSemantics.getToOne(workflow, "updatedBy");
    if (updatedBy != null) {
      return updatedBy;
    }
    return ServiceLocator.tryGetBean("workflowUser");
  }

  public boolean isAccessible(Operation operation, Entity workflow) {
    return getAccessMessage(operation, workflow) == null;
  }

  /** Null when the current user may do the operation; else the first objection of the package access controllers. */
  public String getAccessMessage(Operation operation, Entity workflow) {
    ApplicationContext context = ServiceLocator.getApplicationContext();
    if (context == null) {
      return null;
    }
    for (PackageAccessController controller : context.getBeansOfType(PackageAccessController.class).values()) {
      String message = controller.getAccessMessage(workflow, null, operation);
      if (message != null) {
        return message;
      }
    }
    return null;
  }

  /** Writes the workflow (an old package's model as it was uploaded) and the extra files into a zip. */
  public void zip(File target, Iterable<File> extraFiles, Entity workflow) throws IOException {
    try (OutputStream out = new FileOutputStream(target)) {
      writeZip(workflow, extraFiles, out);
    }
  }
}
