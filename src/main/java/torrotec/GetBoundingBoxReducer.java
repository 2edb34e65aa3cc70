/*
 * Folds the values a Hadoop job emits for each text key into one number per key. Keys containing
 * "min" keep the smallest value, keys containing "max" keep the largest, and keys containing
 * "vertex" or "map" are summed. The same class runs as both combiner and reducer.
 */
package torrotec;

import java.io.IOException;

import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class GetBoundingBoxReducer extends Reducer<Text, 
          DoubleWritable, Text, DoubleWritable> 
{

    @Override
    public void reduce(Text key, Iterable <DoubleWritable> lst_value, Context context) 
      throws InterruptedException, 
      IOException
      {

    	// The checks run in this order, so a key containing both "min" and "max" is treated as
    	// min. A key matching none of the four substrings writes nothing.
    	if (key.find("min") != -1) {
    		double min = Double.MAX_VALUE;
    		for (DoubleWritable coord: lst_value)
    			min = coord.get() < min ? coord.get() : min;
    		context.write(key, new DoubleWritable(min));
    	} else if (key.find("max") != -1) {
    		// -Double.MAX_VALUE is the most negative finite double, whereas Double.MIN_VALUE is
    		// the smallest positive one.
    		double max = - Double.MAX_VALUE;
    		for (DoubleWritable coord: lst_value)
    			max = coord.get() > max ? coord.get() : max;
    		context.write(key, new DoubleWritable(max));
    	} else if (key.find("vertex") != -1) {
    		double count = 0.0;
    		for (DoubleWritable coord: lst_value)
    			count += coord.get();
    		context.write(key, new DoubleWritable(count));
    	} else if (key.find("map") != -1) {
    		double count = 0.0;
    		for (DoubleWritable coord: lst_value)
    			count += coord.get();
    		context.write(key, new DoubleWritable(count));
    	}
      }
}
