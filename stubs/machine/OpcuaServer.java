// Stand-in for an OPC UA server of the gateway platform (not to be had here): keeps the values
// written through its IDataManager by address.
package machine;

import com.ge.dspmicro.machinegateway.types.PDataCategory;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.opcua.server.api.IDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An OPC UA server's data manager that keeps its values in memory.
 */
public class OpcuaServer implements IDataManager {

  private final String name;

  /** The values written, by address. */
  public final Map<String, String> values = new ConcurrentHashMap<>();

  /** @param name the server name. */
  public OpcuaServer(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  /** Keeps each value with an address, acknowledges a PING value, and answers false for the rest. */
  @Override
  public List<Boolean> createDataValue(List<PDataValue> dataValues) {
    List<Boolean> written = new ArrayList<>();
    for (PDataValue value : dataValues) {
      boolean data = value.getAddress() != null && !value.getAddress().isEmpty();
      if (data) {
        values.put(value.getAddress(), value.getValue());
        System.out.println(name + ": " + value.getAddress() + " = " + value.getValue());
      }
      written.add(data || value.getCategory() == PDataCategory.PING);
    }
    return written;
  }
}
