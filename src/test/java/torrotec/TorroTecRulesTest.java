/*
 * Pins TorroTec's pure helpers: row key layout, model ID hex handling, coordinate decoding and the
 * swap check. No HBase cluster is involved. The coordinates helper wraps a raw value in a KeyValue
 * only because getCoordinatesFromValue takes a Cell.
 */
package torrotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/** The row key and coordinate rules that the bounding box jobs rest on. */
public class TorroTecRulesTest {

  @Test
  public void rowKeys() {
    // Model bytes come first, then eight digits (00000000 for an empty analysis, 00000003 for
    // "run" followed by the name), then the step as 16 hex digits. The last argument, 7, leaves no
    // trace in the key.
    assertEquals("abc" + "00000000" + "3ff0000000000000",
        new String(TorroTec.getCompleteRowkey("t", "abc".getBytes(), "", 1.0, 7).array()));
    assertEquals("abc" + "00000003" + "run" + "4000000000000000",
        new String(TorroTec.getCompleteRowkey("t", "abc".getBytes(), "run", 2.0, 0).array()));
    // The stop prefix raises the model ID's last byte, so "ab4" becomes "ab5".
    assertEquals("ab5", new String(TorroTec.getStopRowkeyPrefixForModelID("t", "ab4".getBytes()).array()));
    assertTrue(TorroTec.isPrefix("ab".getBytes(), "abc".getBytes()));
    assertFalse(TorroTec.isPrefix("ac".getBytes(), "abc".getBytes()));
    assertFalse(TorroTec.isPrefix("abcd".getBytes(), "abc".getBytes()));
  }

  @Test
  public void modelIDsAndHex() {
    String hex = "8065c601000000008865c60100000000";
    // A 32-character hex ID is kept as its ASCII bytes. Printing gives the same string for those
    // bytes and for the 16 raw bytes fromHexString produces.
    assertArrayEquals(hex.getBytes(), TorroTec.properModelID("t", hex));
    assertEquals(hex, TorroTec.getPrintableModelID(hex.getBytes()));
    byte[] raw = TorroTec.fromHexString(hex);
    assertEquals(16, raw.length);
    assertEquals((byte) 0x80, raw[0]);
    assertEquals(hex, TorroTec.getPrintableModelID(raw));
    assertEquals(hex, TorroTec.toHexString(raw));
  }

  static double[] coordinates(byte[] value) {
    return TorroTec.getCoordinatesFromValue(
        new KeyValue(Bytes.toBytes("row"), Bytes.toBytes("M"), Bytes.toBytes("c1"), value));
  }

  @Test
  public void coordinates() {
    byte[] bigEndian = Bytes.add(Bytes.toBytes(1.5), Bytes.toBytes(-2.0), Bytes.toBytes(0.0));
    assertArrayEquals(new double[] {1.5, -2.0, 0.0}, coordinates(bigEndian), 0);
    // The same three values written little-endian must decode identically to the big-endian form.
    byte[] littleEndian = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        .putDouble(1.5).putDouble(-2.0).putDouble(0.0).array();
    assertArrayEquals(new double[] {1.5, -2.0, 0.0}, coordinates(littleEndian), 0);
    // A 16-byte value, too short for three doubles, yields -1 on every axis.
    assertArrayEquals(new double[] {-1, -1, -1}, coordinates(new byte[16]), 0);
  }

  @Test
  public void suspectValuesNeedSwapping() {
    // Zero, 1e29 and 1e-29 pass, while 1e31 in y or 1e-31 in z asks for a swap.
    assertFalse(TorroTec.xyzNeedsSwapping(0, 5, 3));
    assertFalse(TorroTec.xyzNeedsSwapping(1e-29, 1e29, -7));
    assertTrue(TorroTec.xyzNeedsSwapping(1, 1e31, 1));
    assertTrue(TorroTec.xyzNeedsSwapping(1, 1, -1e-31));
  }
}
