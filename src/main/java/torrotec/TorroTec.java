/*
 * Runs a MapReduce job over one model's mesh coordinate cells stored in HBase and prints what the
 * reducer produces. main takes the HBase configuration, table and model ID from the arguments or
 * from a test preset, then clears the output folder. It then calls getMeshType, which reads the
 * first row under the model ID and labels the mesh Static or Dynamic by comparing that row with
 * the complete static row key. The label chooses which Scan feeds the job. Afterwards the reducer
 * file is read back, and any error is written to error.txt in the same folder.
 * _hbase_configuration_file is read by each method that connects to HBase.
 */
package torrotec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class TorroTec {
  static String _hbase_configuration_file;
  /**
   * Used only to read the class name for the print prefix. For a top-level class getEnclosingClass
   * returns null, so the prefix is just the qualified class name.
   */
  static TorroTec myself = new TorroTec();
  /**
   * Returns true if any argument equals -h, --h, -help or --help, ignoring case; the loop stops at
   * the first match.
   */
  static boolean asksForHelp(String[] args){
      boolean help = false;
      for (String arg : args) {
        if (arg.compareToIgnoreCase("-h") == 0 
         || arg.compareToIgnoreCase("--h") == 0
         || arg.compareToIgnoreCase("-help") == 0
         || arg.compareToIgnoreCase("--help") == 0)
        {
          help = true;
          break;
        }
      }
      return help;
  }
  public static void println(String s) { 
      String prefix = myself.getClass().getName();
      Class enclosingClass = myself.getClass().getEnclosingClass();
      if ( enclosingClass != null) prefix = prefix + "( " + enclosingClass.getName() + ")";
      System.out.println(prefix + ": " + s);
  }
  public static void print(String s) { 
      String prefix = myself.getClass().getName();
      Class enclosingClass = myself.getClass().getEnclosingClass();
      if ( enclosingClass != null) prefix = prefix + "( " + enclosingClass.getName() + ")";
      System.out.print(prefix + ": " + s);
  }
  /**
   * Turns each pair of hex digits into one byte, high digit first. For example, "4f" gives (4 <<
   * 4) | 15 = 79. An odd-length string throws at charAt(i+1) on its last step.
   */
  public static byte[] fromHexString(String s) {
      int len = s.length();
      byte[] data = new byte[len / 2];
      for (int i = 0; i < len; i += 2) {
          data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4
                                 | Character.digit(s.charAt(i+1), 16)) & 0xff);
      }
      return data;
  }
  protected static final char[] hexArray = "0123456789abcdef".toCharArray();
  public static String toHexString(byte[] bytes) {
      char[] hexChars = new char[bytes.length * 2];
      for (int i=0; i<bytes.length; i++) {
          // The & 0xFF stops negative bytes from sign-extending, so byte -1 becomes 255 and is
          // written as "ff".
          int v = bytes[i] & 0xFF;
          hexChars[i*2] = hexArray[v >>> 4];
          hexChars[i*2+1] = hexArray[v & 0x0F];
      }
      return new String(hexChars);
  }
  /**
   * Returns 32 for every table name. As a result properModelID always uses the text bytes of the
   * ID, and getCompleteRowkey always builds the text layout.
   */
  public static int modelIDLength( String table_name ) {
      return 32;
  }
  // Gets the proper internal representation of ModelId.
  public static byte[] properModelID( String table_name, String modelID_hexaStr)
  {
      int n_bytes = modelIDLength(table_name);
      // Only a 16-byte length decodes the hex text into raw bytes. Otherwise the string's own
      // characters are used, so a 32-digit hex string yields 32 bytes.
      return (n_bytes==16) ? fromHexString(modelID_hexaStr) : modelID_hexaStr.getBytes();
  }
  public static String getPrintableModelID( byte[] modelID )
  {
      String ret_value;
      // The display form depends on the array length, not the table: 16 bytes are shown as hex,
      // and any other length is read back as text.
      if ( modelID.length == 16 ) ret_value = toHexString(modelID); else ret_value = new String(modelID);
      return ret_value;
  }
  public static void listRowsWithModelID(String table_name, byte[] modelID) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        conf.addResource(new Path(_hbase_configuration_file));
        HTable table = new HTable(conf, Bytes.toBytes(table_name));
        // Copies modelID into a buffer of exactly its size, so array() returns just those bytes
        // for the PrefixFilter.
        ByteBuffer rowkey = ByteBuffer.allocate(modelID.length);
        rowkey.put(modelID);
        Filter filter = new PrefixFilter(rowkey.array());
        Scan get_model_id = new Scan();
        get_model_id.setFilter(filter);
        ResultScanner scan1 = table.getScanner(get_model_id);
        // Prints the key of every row that starts with modelID, or a single not-found line when
        // the scan returns nothing at all.
        Result found = scan1.next();
        if ( found == null ) println("modelId( " + modelID.length + ") = " + getPrintableModelID(modelID)+ " not found!");
        else do {
            byte[] actual_row_key = found.getRow();
            String prt_row_key = new String(actual_row_key);
            if (modelIDLength(table_name) != 32) prt_row_key = toHexString(actual_row_key);
            println("Found row key = " + prt_row_key);
            found = scan1.next();
        } while ( found != null );
        scan1.close();
        table.close(); // Release HBase resources.
    }
  static public boolean isPrefix( byte [] prefix, byte [] array)
  {
    int pref_len= prefix.length;
    if ( array.length < pref_len ) return false;
    // Compares byte by byte over the prefix length. An empty prefix therefore matches any array.
    for (int i=0; i < pref_len; i++) if ( prefix[i] != array[i]) return false;
    return true;
  }
  static public ByteBuffer getRowkeyPrefixForModelID( String table_name, byte[] modelID)
  {
    ByteBuffer rowkey_dynamic_mesh = ByteBuffer.allocate(modelID.length);
    rowkey_dynamic_mesh.put(modelID);
    return rowkey_dynamic_mesh;
  }
  static public ByteBuffer getStopRowkeyPrefixForModelID( String table_name, byte[] modelID)
  {
    // Cloning keeps the caller's modelID unchanged. An empty modelID throws here because last_idx
    // is -1.
    byte[] stop_key = modelID.clone();
    int last_idx = stop_key.length-1;
    // Adding one to the last byte gives a key greater than every key that starts with modelID,
    // which serves as the exclusive stop row. For example, an ID ending in '0' (0x30) stops at the
    // same ID ending in '1'. A last byte of 0xFF wraps to 0x00.
    stop_key[last_idx] = (byte)(stop_key[last_idx]+1);
    ByteBuffer rowkey_dynamic_mesh = ByteBuffer.allocate(stop_key.length);
    rowkey_dynamic_mesh.put(stop_key);
    return rowkey_dynamic_mesh;
  }
  static public ByteBuffer getCompleteRowkey( String table_name, byte[] modelID, String analysisName, double stepValue, int partitionID)
  {
    ByteBuffer rowkey_static_mesh;
    if ( modelIDLength(table_name) != 32 ){
        // Binary layout: the raw modelID, the name length as a 4-byte int, the name bytes, the
        // step as an 8-byte double and the partition as a 4-byte int. With an empty name this adds
        // 16 bytes after the ID.
        int row_key_length = 
            modelID.length
            + Bytes.toBytes(analysisName.length()).length
            + analysisName.length()
            + Bytes.toBytes(stepValue).length
            + Bytes.toBytes(partitionID).length;
        rowkey_static_mesh = ByteBuffer.allocate(row_key_length);
        // Complete record keys   
        rowkey_static_mesh.put(modelID);
        rowkey_static_mesh.put(Bytes.toBytes(analysisName.length()));
        rowkey_static_mesh.put(Bytes.toBytes(analysisName));
        rowkey_static_mesh.put(Bytes.toBytes(stepValue));
        rowkey_static_mesh.put(Bytes.toBytes(partitionID));
    }
    else {
        int row_key_length = 
            modelID.length
            + 2*Bytes.toBytes(analysisName.length()).length
            + analysisName.length()
            + 2*Bytes.toBytes(stepValue).length;
        String str_modelID = new String(modelID);
        // Text layout: the ID text, the name length as 8 hex digits, the name, then the step's
        // big-endian IEEE bits as 16 hex digits; partitionID is left out. With an empty name and
        // step 1.0 the suffix is 00000000 followed by 3ff0000000000000, giving 56 bytes for a
        // 32-byte ID.
        byte[] rowkey_bytes = Bytes.toBytes(
            str_modelID
            + toHexString(Bytes.toBytes(analysisName.length()))
            + analysisName
            + toHexString(Bytes.toBytes(stepValue)));
        rowkey_static_mesh = ByteBuffer.allocate(rowkey_bytes.length);
        rowkey_static_mesh.put(rowkey_bytes);
    }
    return rowkey_static_mesh;
  }
  static public Scan getStaticMeshCoordinatesScanner( String table_name, byte[] modelID)
  {
    // Setup the start & ending row ids for the 1st partition of 1th step of static mesh
    ByteBuffer rowkey_static_mesh = getCompleteRowkey(table_name, modelID,
                        "", 0.0, 0);
    // The start and stop keys differ only in the step. Non-negative doubles' big-endian bits sort
    // like their values, and lowercase hex digits keep that order. The scan therefore covers keys
    // from the step-0.0 key up to, but not including, the step-1.0 key.
    ByteBuffer stop_rowkey_static_mesh = getCompleteRowkey(table_name, modelID,
                        "", 1.0, 0);
    // Read the static mesh getMeshCoordinates_scan config
    Scan get_model_id = new Scan();
    get_model_id.addFamily(Bytes.toBytes("M")); //Mesh
    get_model_id.setStartRow(rowkey_static_mesh.array());
    get_model_id.setStopRow(stop_rowkey_static_mesh.array());
    // Restricts the scan to qualifiers beginning with "c" in family M, which matches the qualifier
    // check in getCoordinatesFromValue.
    Filter col_filter = new ColumnPrefixFilter(Bytes.toBytes("c"));
    FilterList filter_list = new FilterList(FilterList.Operator.MUST_PASS_ALL);
    filter_list.addFilter(col_filter);
    get_model_id.setFilter(filter_list);
    return get_model_id;
  }
  static public Scan getMeshCoordinatesScanner( String table_name, byte[] modelID)
  {
    // Covers every row whose key starts with modelID, whatever analysis, step or partition
    // follows. The stop key is the one with the incremented last byte.
    ByteBuffer rowkey_dynamic_mesh = getRowkeyPrefixForModelID(table_name, modelID);
    
    ByteBuffer stop_rowkey_dynamic_mesh = getStopRowkeyPrefixForModelID(table_name, modelID);
    
    // Read the getMeshCoordinates_scan config
    Scan get_model_id = new Scan();
    get_model_id.addFamily(Bytes.toBytes("M")); //Mesh
    get_model_id.setStartRow(rowkey_dynamic_mesh.array());
    get_model_id.setStopRow(stop_rowkey_dynamic_mesh.array());
    Filter col_filter = new ColumnPrefixFilter(Bytes.toBytes("c"));
    FilterList filter_list = new FilterList(FilterList.Operator.MUST_PASS_ALL);
    filter_list.addFilter(col_filter);
    get_model_id.setFilter(filter_list);
    return get_model_id;
  }
  /**
   * A coordinate counts as suspect when its decimal exponent exceeds 30 in either direction, that
   * is, a magnitude above 1e30 or below 1e-30. An exact 0 reads the same in either byte order, so
   * it is not suspect; NaN compares false and never is.
   */
  static boolean xyzNeedsSwapping(double x, double y, double z)
  {
    // log10(0) is -Infinity, and its absolute value exceeds 30, so the != 0 test is what keeps an
    // exact zero from being flagged. y and z are examined only while no earlier coordinate has
    // been flagged.
    double exp_x = Math.abs(Math.log10(Math.abs(x)));
    boolean swap = x != 0 && exp_x > 30;
    if (!swap){
        double exp_y = Math.abs(Math.log10(Math.abs(y)));
        swap = y != 0 && exp_y > 30;
    }
    if (!swap){
        double exp_z = Math.abs(Math.log10(Math.abs(z)));
        swap = z != 0 && exp_z > 30;
    }
    return swap;
  }
  boolean xyzNeedsSwapping( double []coords)
  {
    // Reads the first three entries of coords; a shorter array throws.
    return xyzNeedsSwapping( coords[0], coords[1], coords[2]);
  }  
  static double[] getCoordinatesFromValue( Cell value)
  {
    // On a qualifier not starting with 'c', or a value that is not exactly 24 bytes, the method
    // logs and returns these -1 entries.
    double [] coords = new double[3];
    coords[0] = -1;
    coords[1] = -1;
    coords[2] = -1;
    // debug is fixed to true, so the qualifier and length checks and the messages always run.
    boolean debug = true;
    if (debug)
    {
      byte [] qual = CellUtil.cloneQualifier(value);
      String qual_str = new String(qual);
      if (qual_str.charAt(0) != 'c') {
          println("ERROR getCoordinatesFromValue: wrong qualifier: " + qual_str);
          return coords;
      }
    }
    byte [] raw_xyz = CellUtil.cloneValue(value);

    if ( debug && raw_xyz.length != 24)
    {
        println("ERROR getCoordinatesFromValue: wrong value length 24 != " + raw_xyz.length);
        return coords;
    }

    double x = Bytes.toDouble(raw_xyz);
    double y = Bytes.toDouble(raw_xyz,8);
    double z = Bytes.toDouble(raw_xyz,16);
    boolean swap = xyzNeedsSwapping( x, y, z); 
    if ( swap)
    {
        if (debug) println("WARNING getCoordinatesFromValue: swapping the coordinates to get the correct value !!!");
        byte[] val2 = new byte[raw_xyz.length];
        // Reversing all 24 bytes also reverses the order of the three doubles, which is why z is
        // read from offset 0 and x from 16. Each value ends up read as if it had been stored
        // little-endian. wrap with an offset sets the position there, and getDouble reads
        // big-endian from that position.
        for (int i = 0; i < raw_xyz.length; i++) { val2[raw_xyz.length - i - 1] = raw_xyz[i]; }
        z = ByteBuffer.wrap(val2, 0, 8).getDouble();
        y = ByteBuffer.wrap(val2, 8, 8).getDouble();
        x = ByteBuffer.wrap(val2, 16, 8).getDouble();
        swap = xyzNeedsSwapping( x, y, z);
        // The swapped values are returned even when they still look suspect; only the message
        // marks that case.
        if ( swap && debug) println("ERROR getCoordinatesFromValue: swapping performed but still bad values !!!");
    }
    coords[0] = x;
    coords[1] = y;
    coords[2] = z;
    return coords;
  }
  /**
   * Returns "" when no row starts with modelID, and otherwise "Static" or "Dynamic" depending on
   * the first row found.
   */
  public static String getMeshType( String table_name, byte[] modelID ) throws IOException {
        String ret_value = "";
        Configuration conf = HBaseConfiguration.create();
        conf.addResource(new Path(_hbase_configuration_file));
        HTable table = new HTable(conf, Bytes.toBytes(table_name));
        ByteBuffer rowkey_dynamic_mesh = getRowkeyPrefixForModelID(table_name, modelID);
        ByteBuffer rowkey_static_mesh = getCompleteRowkey(table_name, modelID,
                            "", 0.0, 0);
        Scan get_model_id = getMeshCoordinatesScanner( table_name, modelID);
        // Only the first row is needed, so the scanner fetches a single row per round trip.
        get_model_id.setCaching(1);
        ResultScanner scan1 = table.getScanner(get_model_id);
        Result found = scan1.next();
        if ( found == null ) {
            String ptr_row_key = new String(rowkey_dynamic_mesh.array());
            println("rowkey( " + ptr_row_key.length()+ ") = " + ptr_row_key + " not found!");
        }
        else {
            boolean check_coords = false;
            // check_coords and print_row_info are fixed to false, so both blocks are skipped. When
            // enabled, the second block prints at most six row keys and then "...".
            if ( check_coords )
            {
                if ( found.advance() )
                {
                    Cell value = found.current(); // Cell of the first partition.
                    double [] coords = getCoordinatesFromValue(value);
                    double mod = coords[0]*coords[0] + coords[1]*coords[1] + coords[2]*coords[2];
                }
            }
            ret_value = "Dynamic";
            // The mesh is Static when the first row's key begins with the complete key for an
            // empty analysis name, step 0.0 and partition 0. That is the same key
            // getStaticMeshCoordinatesScanner starts from.
            if (isPrefix(Bytes.toBytes(rowkey_static_mesh), found.getRow())) ret_value = "Static";
         
            boolean print_row_info = false;
            if ( print_row_info )
            {
                int i = 0;
                do
                {
                    byte[] actual_row_key = found.getRow();
                    String prt_row_key = new String(actual_row_key);
                    if (modelIDLength(table_name) != 32) prt_row_key = toHexString(actual_row_key);
                    println("Found row key = " + prt_row_key);
                    i++;
                    if (i>=6) 
                    {
                        println("...");
                        break;
                    }
                    found = scan1.next();
                } while ( found != null );
            }
        }
        scan1.close();
        table.close(); // Release HBase resources.
        return ret_value;
    }
  
  /**
   * Deletes the folder recursively through the default file system, using a plain Configuration
   * rather than the HBase one. Failures are printed and swallowed. This runs before the job
   * because the text output format rejects an output folder that already exists.
   */
  private static void deleteFolderIfExists(Path path) 
  {
    try {
      Configuration conf = new Configuration();
      FileSystem fs = FileSystem.get( conf );
      fs.delete(path, true);
    } catch (Exception e) {
      println("Error deleting " + path.getName() + ": " + e.getMessage());
    }
  }
  private static List<String> getReducerTextOutput(Path path) 
  {
    List<String> ret_lst = null;
    try {
      Configuration conf = new Configuration();
      FileSystem fs = FileSystem.get( conf );
      String line;
      // Reads only part-r-00000, the file written by the first reduce task. Each line is a key, a
      // tab and a value.
      InputStreamReader fi = new InputStreamReader(fs.open(path.suffix("/part-r-00000")));
      BufferedReader br = new BufferedReader(fi);
      line = br.readLine();
      // The list is created only once a first line exists, so an empty file, like any read
      // failure, returns null.
      if ( line != null) ret_lst = new ArrayList<String>();
      while (line != null) 
      {
        ret_lst.add(line);
        line = br.readLine();
      }
      fi.close();
    } catch (Exception e) {
      println("Error getReducerTextOutput " + path.getName() + ": " + e.getMessage());
    }
    return ret_lst;
  }
  private static void writeErrorInFile(Path path, String output_str) 
  {
    try {
      Configuration conf = new Configuration();
      FileSystem fs = FileSystem.get( conf );
      // Creates or overwrites error.txt inside the output folder. A write failure is printed
      // rather than thrown.
      OutputStreamWriter fo = new OutputStreamWriter(fs.create(path.suffix("/error.txt"), true));
      fo.write(output_str);
      fo.close();
    } catch (Exception e) {
      println("Error writeErrorInFile " + path.getName() + ": " + e.getMessage());
    }
  }
  public static void main(String[] args) throws IOException, ClassNotFoundException, InterruptedException { 

    // These defaults matter only on the one-argument path, where the configuration file and
    // session ID stay as given here. Every other argument count either replaces all the values or
    // exits.
    String sessionID = "0123456789abcdef";
    String table = "Simulations_Data_V4CIMNE";
    byte[] modelID = properModelID(table, "8065C601000000008865C60100000000");
    
    _hbase_configuration_file = "/localfs/home/velassco/common/hbase/conf/hbase-site.xml";
    
    if ( asksForHelp(args) ) {
      println("Usage: TorroTec full_path_hbase_site.xml sessionID modelID table_name");
      println("        modelID can be fem|dem|dem2 for test purposes, than table_name can be anything");
      println("                or a proper modelID (32-digit hexstring) with coordinates in the HBase table 'table_name'");
      System.exit(0);
    }
    
    // A single argument selects a test preset by name, ignoring case, and an unknown name exits.
    // Each preset sets table before calling properModelID, which takes the table name.
    if ( args.length == 1 ) 
    {
        switch (args[0].toLowerCase())
        {
            case "fem":
                table = "Simulations_Data_V4CIMNE";
                modelID = properModelID( table, "605878000000000040764f0100000000");
                break;
            case "fem2":
                table = "Simulations_Data_V4CIMNE";
                modelID = properModelID( table, "b812600100000000e010600100000000");
                break;
            case "fem3":
                table = "Simulations_Data";
                modelID = properModelID( table, "f8514229cc2e34534b6e48e6d3e829ee"); //FEM from Simulations_Data
                break;
            case "dem":                
                table = "T_Simulations_Data";
                modelID = properModelID( table, "4d0e0c37be088e715de50d2230887579"); //DEM from T_Simulations_Data
                break;
            case "dem2":
                table = "Test_Simulations_Data"; //DEM from Test_Simulations_Data
                modelID = properModelID( table, "44d6587f3ccfcd90ff5dca7dbbaa4374");
                break;
            case "dem3":
                table = "Simulations_Data";
                modelID = properModelID( table, "48c3b6ecd477a04ba6efe95f72b7f8ec"); //DEM from Simulations_Data
                break;
            default:
              println("Wrong arguments ( use --help for help)");
              System.exit(0);
        }
        println("Test mode: using one of the predefined models.");
    }
    else if ( args.length == 4 ) 
    {
        // Argument order is configuration file, session ID, model ID, table. table is assigned
        // first because properModelID takes it.
        _hbase_configuration_file = args[0];
        sessionID = args[1];
        table = args[3];
        modelID = properModelID( table, args[2]);
    } 
    else 
    {
      println("Wrong arguments ( use --help for help)");
      System.exit(0);
    }
    
    println("\n>>> Doing GetBoungindBox of model " + getPrintableModelID(modelID) + " from table " + table);
    println("\tUsing HBase configuration: " + _hbase_configuration_file);

    boolean error = false;
    String output_str = "Configuring MR job.";
    String output_folder = "bbox_" + sessionID + "_" +  getPrintableModelID(modelID);
    // The folder name combines the session and the printable model ID, lowercased. As a relative
    // Path it resolves against the working directory of the default file system.
    Path output_path = new Path(output_folder.toLowerCase());
    
    deleteFolderIfExists(output_path);
    
    // An empty type means no row was found under the model ID. In that case the job is skipped and
    // the message later goes to error.txt.
    String mesh_type = getMeshType( table, modelID);
    
    if (!mesh_type.equals("")) println("Accessing HBase: Found a " + mesh_type + " mesh.");else
    { 
       output_str = "Accessing HBase: No mesh found.";
       println(output_str);
       error = true;
    }
    if ( !error)
    {
        Scan getMeshCoordinates_scan;
        // A static mesh reads only the step-0.0 key range, while a dynamic mesh reads every row of
        // the model.
        if ( mesh_type.equals("Static")) 
        {
            getMeshCoordinates_scan = getStaticMeshCoordinatesScanner( table, modelID);
        }
        else 
        {
            getMeshCoordinates_scan = getMeshCoordinatesScanner( table, modelID);
        }
        
        // Sets the number of rows each map task fetches per scanner round trip.
        getMeshCoordinates_scan.setCaching(3);

        Configuration conf = HBaseConfiguration.create();
        conf.addResource(new Path(_hbase_configuration_file));        
        Job GetBoundingBox_job = Job.getInstance(conf,"GetBoundingBox_MR");
        GetBoundingBox_job.setJarByClass(TorroTec.class);

        GetBoundingBox_job.setInputFormatClass(TableInputFormat.class);
        // Adds the jars of HBase and the job's classes to the job classpath so map tasks can load
        // them.
        TableMapReduceUtil.addDependencyJars(GetBoundingBox_job);

        // Serializes the scan into the job configuration and registers GetBoundingBoxMapper with
        // Text keys and DoubleWritable values, the types the reducer consumes.
        TableMapReduceUtil.initTableMapperJob(table, getMeshCoordinates_scan, GetBoundingBoxMapper.class, Text.class, DoubleWritable.class, GetBoundingBox_job);
        
        TextOutputFormat.setOutputPath(GetBoundingBox_job, output_path);
        GetBoundingBox_job.setOutputFormatClass(TextOutputFormat.class);
        GetBoundingBox_job.setOutputKeyClass(Text.class);
        GetBoundingBox_job.setOutputValueClass(DoubleWritable.class);

        // Using the reducer as combiner pre-aggregates map output. Min, max and sum give the same
        // final value when partial groups are folded first.
        GetBoundingBox_job.setCombinerClass(GetBoundingBoxReducer.class);
        GetBoundingBox_job.setReducerClass(GetBoundingBoxReducer.class);
        long startTime = System.currentTimeMillis();
        // Blocks until the job ends and prints progress along the way. ok is false if the job
        // fails or is killed.
        boolean ok = GetBoundingBox_job.waitForCompletion(true);
        long endTime   = System.currentTimeMillis();        
        if ( ok ) 
        {
            List<String> lines = getReducerTextOutput(output_path);
            if ( lines != null && lines.size() > 0) 
            {
                output_str = "";
                // Joins every output line into one string, each followed by a space.
                for (String ln : lines) output_str += ln + " ";                
            }
            else 
            {
                // A successful job with no reducer lines means nothing reached the output for this
                // model.
                output_str = "Error: model data not found for modelID " + getPrintableModelID(modelID) + " from table " + table;
                error = true;                
            }
        }
        else 
        {
            output_str = "Error: MapReduce job failed, reason: " + GetBoundingBox_job.getStatus().getFailureInfo();
            error = true;                    
        }
        
        long startTime_job = GetBoundingBox_job.getStartTime();
        long endTime_job   = GetBoundingBox_job.getFinishTime();
        // Job time uses the framework's own start and finish stamps. The second figure is local
        // elapsed time around waitForCompletion, including submission and polling. Both are
        // converted from milliseconds, so 12345 ms prints as roughly 12.345 s.
        println("Job time: " + (0.001) * (endTime_job - startTime_job) + " s.");
        println("CPU time: " + (0.001) * (endTime - startTime) + " s.");
     }
    println("Output: " + output_str);
    // On failure, error.txt is written into the output folder, which the file system creates if
    // the earlier delete left none.
    if ( error ) writeErrorInFile(output_path, output_str);
  }
}
