/*
 * Runs the OPCUA River bundle inside a fresh Machine for each test, with river line1 bound to
 * server opcua1 and line2 bound to no server. A shared queue collects every transfer status
 * through a callback that start() registers. The tests check outcomes by sending data, pinging
 * through the route service, reading the route's list of rivers and editing river configurations.
 * Each helper waits at most ten seconds for an answer that comes later, so a missing status or
 * pong fails the test instead of hanging it.
 */
package machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;
import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeService;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * The rivers' jobs, and the rules that they rest on, through the host that the machine starts.
 */
public class RiverIT {
  private Machine machine;
  /**
   * Filled by the callback registered in start(); status() drains it, so statuses of other
   * transfers read while waiting are dropped.
   */
  private final BlockingQueue<TransferStatus> statuses = new LinkedBlockingQueue<>();

  @Before
  public void start() throws Exception {
    // line2= gives an empty server name, so Machine adds no server for it; its transfers and pings
    // fail.
    machine = new Machine("line1=opcua1", "line2=");
    machine.context.registerService(IRiverStatusCallback.class, statuses::add, null);
  }

  @After
  public void stop() throws Exception {
    machine.framework.stop();
    machine.framework.waitForStop(10000);
  }

  private UUID transfer(String river, String data, Map<String, String> properties) {
    return machine.river(river).transfer(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), properties);
  }

  private int status(UUID transferId) throws InterruptedException {
    // Each poll waits up to ten seconds for the next status; a longer silence ends the loop and
    // fails the test.
    for (TransferStatus status; (status = statuses.poll(10, TimeUnit.SECONDS)) != null;) {
      if (status.getTransferUuid().equals(transferId)) {
        return status.getStatusCode();
      }
    }
    throw new AssertionError("no status for " + transferId);
  }

  private PongMessage ping(String river) throws Exception {
    BlockingQueue<PongMessage> pongs = new LinkedBlockingQueue<>();
    machine.ping(river, pongs::add);
    // Gives null when no pong arrives within ten seconds, and the callers' getStatus() then
    // throws.
    return pongs.poll(10, TimeUnit.SECONDS);
  }

  private List<Object> possibleRivers() throws Exception {
    // The route's first parameter lists the names of the active rivers as its possible values.
    return machine.route().getParameterDescriptions().get(0).getPossibleValues();
  }

  @Test
  public void configureRiver() throws Exception {
    // The spaces around the name are trimmed, so the river answers to padded.
    machine.configure("  padded ", "opcua1");
    assertTrue(Machine.await(() -> machine.river("padded") != null));
  }

  @Test
  public void sendData() throws Exception {
    // Status code 1 means the transfer was written; the TreeMap sorts the server's keys so the
    // string is stable.
    assertEquals(1, status(transfer("line1", "temp=21.5\nspeed=3", null)));
    assertEquals("{speed=3, temp=21.5}", new TreeMap<>(machine.servers.get("opcua1").values).toString());
    // Callbacks that bind another callback when they hear a status leave the others heard.
    BlockingQueue<UUID> heard = new LinkedBlockingQueue<>();
    for (int i = 0; i < 2; i++) {
      machine.context.registerService(IRiverStatusCallback.class, status -> {
        heard.add(status.getTransferUuid());
        machine.context.registerService(IRiverStatusCallback.class, statuses::add, null);
      }, null);
    }
    // Both new callbacks must hear this one transfer, even though each registers another callback
    // while it is being notified.
    UUID transferId = transfer("line1", "temp=1", null);
    assertEquals(Arrays.asList(transferId, transferId), Arrays.asList(heard.poll(10, TimeUnit.SECONDS), heard.poll(10, TimeUnit.SECONDS)));
  }

  @Test
  public void pingRiver() throws Exception {
    assertEquals(PongStatus.SUCCESSFUL, ping("line1").getStatus());
  }

  @Test
  public void describeRoute() throws Exception {
    assertTrue(possibleRivers().containsAll(Arrays.asList("line1", "line2")) && possibleRivers().size() == 2);
  }

  @Test
  public void removeRiver() throws Exception {
    machine.remove("line2");
    assertEquals(Arrays.asList("line1"), possibleRivers());
    machine.remove("line1");
    assertEquals(PongStatus.FAILED, ping("line1").getStatus());
  }

  @Test
  public void configurationForm() throws Exception {
    MetaTypeService metaType = machine.context.getService(machine.context.getServiceReference(MetaTypeService.class));
    ObjectClassDefinition form = metaType.getMetaTypeInformation(machine.rivers.getServiceReference().getBundle())
        .getObjectClassDefinition(Machine.FACTORY_PID, null);
    assertEquals("OPCUA River Send", form.getName());
    AttributeDefinition[] fields = form.getAttributeDefinitions(ObjectClassDefinition.ALL);
    assertEquals("River name, OPC UA server name", fields[0].getName() + ", " + fields[1].getName());
  }

  @Test
  public void emptyRiverNameActivatesNoRiver() throws Exception {
    stop();
    // A river with an empty name is never activated; Machine waits only for arguments that do not
    // start with =, so here it waits for line1 alone.
    machine = new Machine("=opcua1", "line1=opcua1");
    assertEquals(Arrays.asList("line1"), possibleRivers());
    assertEquals(PongStatus.SUCCESSFUL, ping("line1").getStatus());
  }

  @Test
  public void sendingRules() throws Exception {
    // Empty data, or a line with no =, fails at once with an exception rather than with a status.
    assertThrows(RiverException.class, () -> transfer("line1", "", null));
    assertThrows(RiverException.class, () -> transfer("line1", "bad", null));
    // The server refuses an empty address, which gives status -1; a river with no server gives -1
    // as well.
    assertEquals(-1, status(transfer("line1", "=5", null)));
    assertEquals(-1, status(transfer("line2", "temp=1", null)));
    // The river activates before its server exists, and once the server is registered its
    // transfers reach it.
    machine.configure("line3", "late");
    assertTrue(Machine.await(() -> machine.river("line3") != null));
    machine.addServer("late");
    assertEquals(1, status(transfer("line3", "temp=2", null)));
    // With content type PING, the same text that threw above now ends with status 1.
    assertEquals(1, status(transfer("line1", "bad", Collections.singletonMap("contentType", "PING"))));
  }

  @Test
  public void pingRules() throws Exception {
    PongMessage unknown = ping("nope");
    assertEquals(PongStatus.FAILED, unknown.getStatus());
    // The failure message for an unknown river names the rivers that do exist.
    assertTrue(unknown.getMessage(), unknown.getMessage().contains("line1") && unknown.getMessage().contains("line2"));
    assertEquals(PongStatus.FAILED, ping(null).getStatus());
    assertEquals(PongStatus.FAILED, ping("line2").getStatus());
    // A null ping, or a ping with no pong notification, is refused with an exception instead of
    // getting a pong.
    assertThrows(RiverException.class, () -> machine.route().ping(null));
    assertThrows(RiverException.class, () -> machine.route().ping(new PingMessage(new HashMap<>(), null)));
  }
}
