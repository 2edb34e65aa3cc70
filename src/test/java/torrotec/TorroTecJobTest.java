/*
 * Runs TorroTec.main end to end against an HBase mini cluster that holds T_Simulations_Data with
 * family "M". The tests check the bounding box files written under bbox_<session>_<model>.
 * startCluster seeds rows for a static mesh, a dynamic mesh and the DEM model. It also writes an
 * hbase-site.xml pointing at the cluster, which most tests pass as main's first argument. Results
 * are read from part-r-00000 as tab-separated key and value lines, and the cluster and table are
 * shared by all tests and shut down once at the end.
 */
package torrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program's jobs against one HBase mini cluster whose ZooKeeper listens on localhost:2181. */
public class TorroTecJobTest {
  static final String TABLE = "T_Simulations_Data";
  static final String STATIC_MODEL = "a0000000000000000000000000000001";
  static final String DYNAMIC_MODEL = "a0000000000000000000000000000002";
  static final String DEM_MODEL = "4d0e0c37be088e715de50d2230887579";
  static final String ABSENT_MODEL = "a0000000000000000000000000000009";
  static HBaseTestingUtility util = new HBaseTestingUtility();
  static Table table;
  static String hbaseSite;

  @BeforeClass
  public static void startCluster() throws Exception {
    // Fixes the ZooKeeper port so that the DEM test, which passes no site file, still finds this
    // cluster.
    util.getConfiguration().setInt("test.hbase.zookeeper.property.clientPort", 2181);
    util.startMiniCluster();
    table = util.createTable(TableName.valueOf(TABLE), "M");
    // Written to the working directory; the port is read back from the running ZooKeeper rather
    // than assumed.
    File site = new File("torrotec-test-hbase-site.xml");
    try (FileWriter w = new FileWriter(site)) {
      w.write("<configuration>"
          + "<property><name>hbase.zookeeper.quorum</name><value>localhost</value></property>"
          + "<property><name>hbase.zookeeper.property.clientPort</name><value>"
          + util.getZkCluster().getClientPort() + "</value></property></configuration>");
    }
    hbaseSite = site.getAbsolutePath();

    // Static mesh: step 0.0 over two partitions; a non-"c" column and a later step must not count.
    String step0 = rowKey(STATIC_MODEL, "", 0.0);
    // The static box comes only from these three step-0 cells: min (-2, 5, 3), max (1, 6, 4),
    // three vertices over two rows, hence two map calls. Counting n1 or the step 2.0 row would
    // push the max to 100 or the min to -50.
    put(step0 + "00000000", "c1", 0, 5, 3);
    put(step0 + "00000000", "c2", 1, 6, 4);
    put(step0 + "00000000", "n1", 100, 100, 100);
    put(step0 + "00000001", "c1", -2, 5.5, 3.5);
    put(rowKey(STATIC_MODEL, "", 2.0), "c1", -50, -50, -50);
    // Dynamic mesh: every row counts.
    put(rowKey(DYNAMIC_MODEL, "run", 1.0), "c1", 1, 2, 3);
    put(rowKey(DYNAMIC_MODEL, "run", 2.0), "c1", -1, -2, -3);
    put(rowKey(DYNAMIC_MODEL, "run", 2.0), "c2", 4, 5, 6);
    put(rowKey(DEM_MODEL, "", 0.0), "c1", 7, 8, 9);
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    util.shutdownMiniCluster();
  }

  /**
   * Uses partition 0; the static rows append their own eight-digit suffix to this key to form two
   * distinct rows.
   */
  static String rowKey(String model, String analysis, double step) {
    return new String(TorroTec.getCompleteRowkey(TABLE, model.getBytes(), analysis, step, 0).array());
  }

  /**
   * Stores x, y and z as one 24-byte value of three big-endian doubles, the layout
   * getCoordinatesFromValue decodes.
   */
  static void put(String row, String qualifier, double x, double y, double z) throws Exception {
    Put put = new Put(Bytes.toBytes(row));
    put.addColumn(Bytes.toBytes("M"), Bytes.toBytes(qualifier),
        Bytes.add(Bytes.toBytes(x), Bytes.toBytes(y), Bytes.toBytes(z)));
    table.put(put);
  }

  /**
   * Lines appear in Text key order (map, max_*, min_*, vertex). The arguments are therefore maps,
   * vertices, min x/y/z and max x/y/z, rearranged into that order.
   */
  static List<String> box(double maps, double vertices, double... minThenMax) {
    return Arrays.asList("map\t" + maps, "max_x\t" + minThenMax[3], "max_y\t" + minThenMax[4],
        "max_z\t" + minThenMax[5], "min_x\t" + minThenMax[0], "min_y\t" + minThenMax[1],
        "min_z\t" + minThenMax[2], "vertex\t" + vertices);
  }

  static List<String> read(String file) throws Exception {
    return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
  }

  interface Call { void run() throws Exception; }

  /**
   * System.out is restored in finally so that a throwing call does not leave later tests printing
   * into the buffer.
   */
  static String captureOutput(Call call) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      call.run();
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  public void staticMeshCountsOnlyStepZeroVertices() throws Exception {
    String out = captureOutput(() -> TorroTec.main(new String[] {hbaseSite, "s1", STATIC_MODEL, TABLE}));
    assertTrue(out, out.contains("Found a Static mesh."));
    assertEquals(box(2, 3, -2, 5, 3, 1, 6, 4), read("bbox_s1_" + STATIC_MODEL + "/part-r-00000"));
  }

  @Test
  public void dynamicMeshCountsAllRows() throws Exception {
    String out = captureOutput(() -> TorroTec.main(new String[] {hbaseSite, "s1", DYNAMIC_MODEL, TABLE}));
    assertTrue(out, out.contains("Found a Dynamic mesh."));
    // All three dynamic cells across steps 1.0 and 2.0 count, giving min (-1, -2, -3) and max (4,
    // 5, 6) from two rows.
    assertEquals(box(2, 3, -1, -2, -3, 4, 5, 6), read("bbox_s1_" + DYNAMIC_MODEL + "/part-r-00000"));
  }

  @Test
  public void predefinedModelUsesDefaultHBase() throws Exception {
    // Only the model name is given; the expected session part of the directory is the fixed
    // 0123456789abcdef.
    TorroTec.main(new String[] {"DEM"});
    assertEquals(box(1, 1, 7, 8, 9, 7, 8, 9),
        read("bbox_0123456789abcdef_" + DEM_MODEL + "/part-r-00000"));
  }

  @Test
  public void modelWithoutRowsWritesError() throws Exception {
    TorroTec.main(new String[] {hbaseSite, "s1", ABSENT_MODEL, TABLE});
    assertEquals(Arrays.asList("Accessing HBase: No mesh found."),
        read("bbox_s1_" + ABSENT_MODEL + "/error.txt"));
  }

  @Test
  public void listsRowKeysOfAModel() throws Exception {
    // listRowsWithModelID takes no configuration argument, so the site file is set through the
    // static field first.
    TorroTec._hbase_configuration_file = hbaseSite;
    String found = captureOutput(() -> TorroTec.listRowsWithModelID(TABLE, DYNAMIC_MODEL.getBytes()));
    assertTrue(found, found.contains("Found row key = " + rowKey(DYNAMIC_MODEL, "run", 1.0)));
    assertTrue(found, found.contains("Found row key = " + rowKey(DYNAMIC_MODEL, "run", 2.0)));
    String absent = captureOutput(() -> TorroTec.listRowsWithModelID(TABLE, ABSENT_MODEL.getBytes()));
    assertTrue(absent, absent.contains("not found!"));
  }

  @Test
  public void helpAndWrongArgumentsEndTheProgram() throws Exception {
    assertTrue(runJvm("--help").contains("Usage: TorroTec full_path_hbase_site.xml sessionID modelID table_name"));
    assertTrue(runJvm("nomodel").contains("Wrong arguments"));
  }

  /**
   * Runs main in a child JVM with the same classpath so that the program ending does not end the
   * test JVM. Stdout and stderr are merged into a file named after the argument, and the exit
   * status must be 0.
   */
  static String runJvm(String arg) throws Exception {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    File out = new File("torrotec-" + arg + ".txt");
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        "torrotec.TorroTec", arg).redirectErrorStream(true).redirectOutput(out).start();
    assertEquals(0, p.waitFor());
    return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
  }
}
