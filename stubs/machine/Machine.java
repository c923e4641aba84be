// Stand-in for the gateway machine (its container start, platform services, data flow and ping
// router are not to be had here). It starts Apache Felix with SCR, Config Admin, MetaType and the
// river bundle; registers the platform services that the rivers bind (security utilities that bind
// a configuration to a bundle through Config Admin, one OpcuaServer a server name, and a status
// callback that prints each transfer status); configures one river for each argument river=server;
// holds the rivers as the data flow does; and reads typed commands from standard input.
package machine;

import com.ge.dspmicro.opcua.server.api.IDataManager;
import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverConfig;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The gateway machine: an OSGi host for the OPCUA Rivers.
 */
public class Machine {
  /** The factory PID of the rivers. */
  public static final String FACTORY_PID = "com.ge.dspmicro.opcuariver.send";

  /** The framework. */
  public final Felix framework;
  /** The system bundle's context. */
  public final BundleContext context;
  /** Config Admin. */
  public final ConfigurationAdmin configAdmin;
  /** Every river, held as the data flow holds it; getting a river's service activates it. */
  public final ServiceTracker<IRiverSend, IRiverSend> rivers;
  /** The OPC UA servers, by name. */
  public final Map<String, OpcuaServer> servers = new HashMap<>();

  /**
   * Starts the host and configures a river for each argument river=server.
   * @param args the rivers and their servers.
   */
  public Machine(String... args) throws Exception {
    Map<String, String> props = new HashMap<>();
    props.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("machine").toString());
    props.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.ge.dspmicro.river.api,com.ge.dspmicro.validateroute.api,"
        + "com.ge.dspmicro.machinegateway.types,com.ge.dspmicro.opcua.server.api,com.ge.dspmicro.security.admin.api,"
        + "org.slf4j;version=2.0.17,aQute.bnd.annotation.metatype;version=1.45.0,"
        + "org.osgi.service.cm;version=1.6.1,org.osgi.service.metatype;version=1.4.1");
    framework = new Felix(props);
    framework.start();
    context = framework.getBundleContext();
    List<Bundle> bundles = new ArrayList<>();
    for (String path : System.getProperty("machine.bundles").split(",")) {
      File file = new File(path);
      for (File jar : file.isDirectory() ? file.listFiles() : new File[] {file}) {
        bundles.add(context.installBundle(jar.toURI().toString()));
      }
    }
    for (Bundle bundle : bundles) {
      bundle.start();
    }
    configAdmin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
    context.registerService(ISecurityUtils.class, (pid, location) -> {
      try {
        configAdmin.getConfiguration(pid, null).setBundleLocation(location);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }, null);
    context.registerService(IRiverStatusCallback.class, status -> System.out.println("status: " + status), null);
    rivers = new ServiceTracker<>(context, IRiverSend.class, null);
    // All services: the river's IOpcuaRiverSend is not the class that this class path holds.
    rivers.open(true);
    for (String arg : args) {
      String[] riverServer = arg.split("=", 2);
      if (!riverServer[1].isEmpty() && !servers.containsKey(riverServer[1])) {
        addServer(riverServer[1]);
      }
      configure(riverServer[0], riverServer[1]);
    }
    long named = Arrays.stream(args).filter(arg -> !arg.startsWith("=")).count();
    await(() -> rivers.size() >= named);
  }

  /**
   * Waits at most ten seconds for a condition.
   * @return whether it holds.
   */
  public static boolean await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
    }
    return true;
  }

  /** Registers an OPC UA server. */
  public void addServer(String name) {
    servers.put(name, new OpcuaServer(name));
    context.registerService(IDataManager.class, servers.get(name), null);
  }

  /** Makes the factory configuration of a river. */
  public void configure(String river, String server) throws IOException {
    Hashtable<String, Object> config = new Hashtable<>();
    config.put(IOpcuaRiverConfig.PROPKEY_RIVER_NAME, river);
    config.put(IOpcuaRiverConfig.PROPKEY_OPCUA_SERVER_NAME, server);
    configAdmin.createFactoryConfiguration(FACTORY_PID, null).update(config);
  }

  /** Deletes the configuration of a river. */
  public void remove(String river) throws Exception {
    Configuration[] configs = configAdmin.listConfigurations("(service.factoryPid=" + FACTORY_PID + ")");
    for (Configuration config : configs == null ? new Configuration[0] : configs) {
      if (river.equals(config.getProperties().get(IOpcuaRiverConfig.PROPKEY_RIVER_NAME).toString().trim())) {
        config.delete();
      }
    }
    await(() -> river(river) == null);
  }

  /** @return the active river of that name, or null. */
  public IRiverSend river(String name) {
    for (IRiverSend river : rivers.getServices(new IRiverSend[0])) {
      if (name.equals(river.getRiverName())) {
        return river;
      }
    }
    return null;
  }

  /** @return the "OPCUA River Route" ping service, or null. */
  public IValidateRoute route() throws Exception {
    for (ServiceReference<IValidateRoute> ref : context.getServiceReferences(IValidateRoute.class, null)) {
      IValidateRoute route = context.getService(ref);
      if ("OPCUA River Route".equals(route.getRouteName())) {
        return route;
      }
    }
    return null;
  }

  /** Pings a river, or no river when it is null, through the route; the pong goes to the notification. */
  public void ping(String river, IPongNotification notification) throws Exception {
    Map<String, Object> params = new HashMap<>();
    if (river != null) {
      params.put("river", river);
    }
    route().ping(new PingMessage(params, notification));
  }

  /**
   * Reads typed commands until quit or the end of input, then stops the framework.
   */
  public void run(BufferedReader in) throws Exception {
    for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
      String[] words = line.trim().split("\\s+");
      IValidateRoute route = route();
      try {
        if (words[0].equals("send") && words.length > 1) {
          IRiverSend river = river(words[1]);
          String data = String.join("\n", Arrays.copyOfRange(words, 2, words.length));
          System.out.println(river == null ? "no river " + words[1] : "transfer "
              + river.transfer(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), null));
        } else if (words[0].equals("ping") && route != null) {
          ping(words.length > 1 ? words[1] : null, pong -> System.out.println("pong: " + pong));
        } else if (words[0].equals("route") && route != null) {
          System.out.println(route.getRouteName() + " " + route.getRouteId() + " " + route.getContentCategory());
          for (ParameterDescription description : route.getParameterDescriptions()) {
            System.out.println("  " + description);
          }
        } else if (words[0].equals("remove") && words.length > 1) {
          remove(words[1]);
        } else if (!words[0].isEmpty()) {
          System.out.println("commands: send RIVER address=value ..., ping [RIVER], route, remove RIVER, quit"
              + (route == null ? " (no route yet)" : ""));
        }
      } catch (RuntimeException e) {
        System.out.println("error: " + e.getMessage());
      }
    }
    framework.stop();
    framework.waitForStop(0);
  }

  /**
   * Starts the machine with the rivers river=server of the arguments, and reads commands.
   */
  public static void main(String[] args) throws Exception {
    new Machine(args).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
  }
}
