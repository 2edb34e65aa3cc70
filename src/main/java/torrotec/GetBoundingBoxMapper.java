package torrotec;

import java.io.IOException;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;

public class GetBoundingBoxMapper extends TableMapper<Text, DoubleWritable>
{

    @Override
    public void map(ImmutableBytesWritable row, Result value, Context context)
      throws InterruptedException,
      IOException
      {

    	// The scan gives only family "M" cells whose qualifier starts with "c", one vertex each.
    	double [] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
    	double [] max = { - Double.MAX_VALUE, - Double.MAX_VALUE, - Double.MAX_VALUE };
    	Cell [] cells = value.rawCells();
    	for (Cell cell: cells) {
    		double [] coords = TorroTec.getCoordinatesFromValue(cell);
    		for (int i = 0; i < 3; i++) {
    			min[i] = coords[i] < min[i] ? coords[i] : min[i];
    			max[i] = coords[i] > max[i] ? coords[i] : max[i];
    		}
    	}
    	// Key names reach the reducer branch they are meant for: "min", "max", "vertex", "map".
    	String [] axis = { "x", "y", "z" };
    	for (int i = 0; i < 3; i++) {
    		context.write(new Text("min_" + axis[i]), new DoubleWritable(min[i]));
    		context.write(new Text("max_" + axis[i]), new DoubleWritable(max[i]));
    	}
    	context.write(new Text("vertex"), new DoubleWritable(cells.length));
    	context.write(new Text("map"), new DoubleWritable(1));
      }
}
