/*
 * Checks that GetBoundingBoxReducer folds the mapper's keys correctly. The "min_" keys keep the
 * smallest value, the "max_" keys keep the largest, and the "vertex" and "map" keys are summed.
 * The second test reduces partial results a second time, which is what lets the same class serve
 * as a combiner.
 */
package torrotec;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class GetBoundingBoxReducerTest {

  @SuppressWarnings("unchecked")
  static double reduce(String key, double... values) throws Exception {
    Reducer<Text, DoubleWritable, Text, DoubleWritable>.Context context = mock(Reducer.Context.class);
    List<DoubleWritable> list = new ArrayList<DoubleWritable>();
    for (double v : values) list.add(new DoubleWritable(v));
    new GetBoundingBoxReducer().reduce(new Text(key), list, context);
    ArgumentCaptor<DoubleWritable> written = ArgumentCaptor.forClass(DoubleWritable.class);
    verify(context).write(org.mockito.ArgumentMatchers.eq(new Text(key)), written.capture());
    return written.getValue().get();
  }

  @Test
  public void reducesMinMaxAndCounts() throws Exception {
    assertEquals(-1.0, reduce("min_x", 3, -1, 2), 0);
    assertEquals(-2.0, reduce("max_y", -5, -2, -3), 0);
    assertEquals(7.0, reduce("vertex", 3, 4), 0);
    assertEquals(2.0, reduce("map", 1, 1), 0);
  }

  @Test
  public void combinerOutputReducesToTheSameResult() throws Exception {
    // For example, for min_z the partial results -6 and 2 reduce to -6, the same as reducing 4, -6
    // and 2 in one call.
    assertEquals(reduce("min_z", 4, -6, 2), reduce("min_z", reduce("min_z", 4, -6), reduce("min_z", 2)), 0);
    assertEquals(reduce("max_z", 4, -6, 2), reduce("max_z", reduce("max_z", 4), reduce("max_z", -6, 2)), 0);
    assertEquals(reduce("vertex", 3, 4, 5), reduce("vertex", reduce("vertex", 3, 4), reduce("vertex", 5)), 0);
  }
}
