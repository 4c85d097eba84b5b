// Stand-in for the host's script loaders: the workflow packages shipped under a folder (a
// classpath folder, or a directory of the file system): each folder with a package.json is a
// package named by its "name" (titled by its "title"), each .js file in it a rule named by its
// path without ".js"; see README, "Stand-ins".
package jetbrains.youtrack.scripts.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class ScriptPackagesLoader extends ScriptsLoader {
  private static final ObjectMapper JSON = new ObjectMapper();
  private final String rootFolderPath;

  public ScriptPackagesLoader(String rootFolderPath) {
    this.rootFolderPath = rootFolderPath;
  }

  public String getRootFolderPath() {
    return rootFolderPath;
  }

  private String rootPattern() {
    File dir = new File(rootFolderPath);
    String root = dir.isDirectory() ? "file:" + dir.getAbsolutePath() : "classpath*:" + rootFolderPath.replaceAll("^/+", "");
    return root.endsWith("/") ? root : root + "/";
  }

  /** Every script of every package under the root folder, sorted by full name. */
  @Override
  public Iterable<ScriptSource> getScripts() {
    PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(getClass().getClassLoader());
    TreeMap<String, ScriptSource> scripts = new TreeMap<String, ScriptSource>();
    try {
      Resource[] packageJsons = resolver.getResources(rootPattern() + "**/package.json");
      List<String> packageDirs = new ArrayList<String>();
      for (Resource packageJson : packageJsons) {
        String url = packageJson.getURL().toString();
        packageDirs.add(url.substring(0, url.length() - "package.json".length()));
      }
      for (Resource packageJson : packageJsons) {
        String dir = packageJson.getURL().toString();
        dir = dir.substring(0, dir.length() - "package.json".length());
        if (dir.contains("/node_modules/")) {
          continue;
        }
        JsonNode json;
        try (InputStream in = packageJson.getInputStream()) {
          json = JSON.readTree(in);
        }
        String packageName = json.hasNonNull("name") ? json.get("name").asText() : new File(dir).getName();
        String title = json.hasNonNull("title") ? json.get("title").asText() : null;
        for (Resource script : resolver.getResources(dir + "**/*.js")) {
          String url = script.getURL().toString();
          if (!url.startsWith(dir) || ownedByNestedPackage(url, dir, packageDirs)) {
            continue;
          }
          String ruleName = url.substring(dir.length(), url.length() - ".js".length());
          String fullName = packageName + "/" + ruleName;
          scripts.put(fullName, new ScriptFile(fullName, new URL(url)).setTitle(title));
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Can't read the workflow packages under " + rootFolderPath, e);
    }
    return new ArrayList<ScriptSource>(scripts.values());
  }

  private static boolean ownedByNestedPackage(String scriptUrl, String dir, List<String> packageDirs) {
    if (scriptUrl.substring(dir.length()).contains("node_modules/")) {
      return true;
    }
    for (String other : packageDirs) {
      if (other.length() > dir.length() && other.startsWith(dir) && scriptUrl.startsWith(other)) {
        return true;
      }
    }
    return false;
  }
}
