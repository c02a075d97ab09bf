/*
 * Prepares a separate collector home for tests and starts collector JVMs against it. create walks
 * the source home, copies everything except run output, adds the empty state folders and sets
 * ORACLE_HOME. java then passes that same ORACLE_HOME to a child JVM, so create must run first.
 */
package oracle.sysman.ccr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: a fresh copy of the collector's home (001_ccr/home) in a
 * temporary folder, without what runs write there, with the state folders
 * created and ORACLE_HOME set to it. Call it before touching collector
 * classes: their singletons read ORACLE_HOME once.
 */
public class TestHome
{
  private static final String[] STATE_DIRS =
    { "ccr/state/upload", "ccr/state/review", "ccr/state/previous", "ccr/state/temp",
      "ccr/state/diagnostic", "ccr/log" };

  public static File create() throws IOException
  {
    // basedir falls back to the working folder when it is unset.
    Path source = new File(System.getProperty("basedir", "."), "home").toPath().toAbsolutePath();
    Path home = Files.createTempDirectory("ccr-home");
    try (Stream<Path> paths = Files.walk(source))
    {
      for (Iterator<Path> it = paths.iterator(); it.hasNext();)
      {
        Path from = it.next();
        // Separators are turned into / so the isRunOutput patterns hold on every platform.
        String rel = source.relativize(from).toString().replace(File.separatorChar, '/');
        if (isRunOutput(rel))
          continue;
        Path to = home.resolve(rel);
        // Files.walk visits a folder before its contents, so the target folder exists by the time
        // its files are copied.
        if (Files.isDirectory(from))
          Files.createDirectories(to);
        else
          Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES);
      }
    }
    // Created after the copy, since the state and log folders were left out of it.
    for (int i = 0; i < STATE_DIRS.length; i++)
      Files.createDirectories(home.resolve(STATE_DIRS[i]));
    System.setProperty("ORACLE_HOME", home.toString());
    return home.toFile();
  }

  /**
   * Runs the main class in a new JVM on this test's class path, with this home and the given
   * "-Dname=value" options; returns its exit code.
   */
  public static int java(Class<?> main, String[] options, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-DORACLE_HOME=" + System.getProperty("ORACLE_HOME"));
    cmd.addAll(Arrays.asList(options));
    cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
    cmd.addAll(Arrays.asList(args));
    return new ProcessBuilder(cmd).inheritIO().start().waitFor();
  }

  /** What runs write in the home (see .gitignore); left out of the copy. */
  private static boolean isRunOutput(String rel)
  {
    // && binds tighter than ||, so the middle test skips the direct children of ccr/config except
    // default: ccr/config/collector.properties is skipped, ccr/config/default is kept and
    // ccr/config/default/targets.xml is skipped.
    return rel.matches("ccr/(lib|log|state)(/.*)?")
      || rel.matches("ccr/config/[^/]+") && !rel.equals("ccr/config/default")
      || rel.matches("ccr/config/default/(targets\\.xml|uplinkreg\\.bin)");
  }
}
