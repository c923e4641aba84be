// Stand-in for the gateway platform's data types (not to be had here), written from their callers.
package com.ge.dspmicro.machinegateway.types;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads data values from their plain text form, one {@code address=value} a line.
 */
public final class PDataUtil {

  private PDataUtil() {
  }

  /**
   * @return the values of the stream, in order; blank lines are passed over.
   * @throws IOException when the stream fails or a line has no {@code =}.
   */
  public static List<PDataValue> deserializeDataValue(InputStream stream) throws IOException {
    List<PDataValue> values = new ArrayList<>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      if (line.trim().isEmpty()) {
        continue;
      }
      int equals = line.indexOf('=');
      if (equals < 0) {
        throw new IOException("not address=value: " + line);
      }
      values.add(new PDataValue(line.substring(0, equals).trim(), line.substring(equals + 1).trim()));
    }
    return values;
  }
}
