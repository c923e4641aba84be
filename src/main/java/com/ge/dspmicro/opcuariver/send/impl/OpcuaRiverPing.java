package com.ge.dspmicro.opcuariver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverSend;
import com.ge.dspmicro.opcuariver.send.api.IPingConstants;
import com.ge.dspmicro.opcuariver.send.api.OpcuaRiverSendRequest;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the OPCUA Ping Service implementation. It keeps an internal
 * collection of the existing OPCUA River services instances that are available.
 * When a ping request is received, this class is accepting it from the OSGi
 * internal ping router service only if the parameters of the requested ping
 * invocation match an OPCUA River in this collection. If the requested river is
 * not in the collection, the ping request is immediately rejected providing the
 * information received from the OSGi internal ping router service.
 */
public class OpcuaRiverPing implements IRiverStatusCallback, IValidateRoute, IPingConstants {
  /** The PID name of the service. */
  protected static final String SERVICE_PID = "com.ge.dspmicro.opcuariver.send.ping"; //$NON-NLS-1$

  private static Logger _logger = LoggerFactory.getLogger(OpcuaRiverPing.class);
  
  private static OpcuaRiverResources _resources = OpcuaRiverResources.getInstance();
  
  /** This is the unique identifier for this route. */
  private final UUID routeId;

  /**
   * List of the OPCUA River services available and registered. A ping request
   * is only sent if its targeted river name matches one of these rivers.
   */
  private List<IOpcuaRiverSend> opcuaRiverSendList = null;

  /**
   * Map of smart ping messages objects accepted by this implementation waiting
   * sending operation result. It is used to notify the result of the ping.
   */
  private Map<UUID, IPingMessage> pingMessageMap = null;

  /** Name of current Hop name. */
  private String currentHopName = "OPCUA_RIVER_SEND"; //$NON-NLS-1$

  /**
   * Default constructor.
   */
  public OpcuaRiverPing() {
    // A fresh random id per instance, so each registered ping service has its own route id.
    routeId = UUID.randomUUID();
    opcuaRiverSendList = new CopyOnWriteArrayList<IOpcuaRiverSend>();
    pingMessageMap = Collections.synchronizedMap(new HashMap<UUID, IPingMessage>());
  }
  
  @Activate
  public void activate(ComponentContext ctx) {
    if (_logger.isDebugEnabled()) {
      //TODO nls
      _logger.debug("Starting ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
    }
  }

  @Deactivate
  public void deactivate(ComponentContext ctx) {
    // Pings still waiting in the map are dropped without a pong.
    opcuaRiverSendList.clear();
    pingMessageMap.clear();
    if (_logger.isDebugEnabled()) {
      //TODO nls
      _logger.debug("Stopped ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
    }
  }

  /* DS */
  @Reference(type = '*')
  public void addOpcuaRiverSend(IOpcuaRiverSend send) {
    if (opcuaRiverSendList != null) {
      opcuaRiverSendList.add(send);
    }
  }

  /* DS */
  public void removeOpcuaRiverSend(IOpcuaRiverSend send) {
    if (opcuaRiverSendList != null) {
      opcuaRiverSendList.remove(send);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void transferStatusChange(TransferStatus transferStatus) {
    // This is registered as a river status callback, so it receives the status of every transfer,
    // not only pings. Ids not found in the map are ignored.
    UUID pingId = transferStatus.getTransferUuid();
    IPingMessage pingMessage = pingMessageMap.get(pingId);
    if (pingMessage == null) {
      if (_logger.isDebugEnabled()) {
        String infoMsg = _resources.getString("OpcuaRiverPing.no.ping", currentHopName, transferStatus.toString());
        _logger.debug(infoMsg);
      }
      return;
    }
    String infoMsg;
    PongMessage.PongStatus pongStatus;
    // Any status code of zero or more counts as success. OpcuaClientTask reports 1 for success and
    // -1 for failure.
    if (transferStatus.getStatusCode() >= 0) {
      infoMsg = _resources.getString("OpcuaRiverPing.ping.success", transferStatus.toString());
      pongStatus= PongMessage.PongStatus.SUCCESSFUL;
      _logger.info(infoMsg);
    } else {
      infoMsg = _resources.getString("OpcuaRiverPing.ping.failure", transferStatus.getStatusCode(), transferStatus.toString());
      pongStatus= PongMessage.PongStatus.FAILED;
      _logger.error(infoMsg);
    }
    // The entry is removed only after the pong, so each accepted ping is answered once through
    // this path.
    pingMessage.pong(currentHopName, pongStatus, infoMsg);
    pingMessageMap.remove(transferStatus.getTransferUuid());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ContentCategory getContentCategory() {
    return ContentCategory.PING;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void ping(IPingMessage pingMessage) {

    // With no ping, or no pong notification, there is nothing to answer, so these cases throw
    // instead of sending a FAILED pong.
    if (pingMessage == null) {
      String errMsg = _resources.getString("OpcuaRiverPing.null.ping");
      _logger.error(errMsg);
      throw new RiverException(errMsg);
    }
    if (pingMessage.getPongNotification() == null) {
      String errMsg = _resources.getString("OpcuaRiverPing.null.pong.notification");
      _logger.error(errMsg);
      throw new RiverException(errMsg);
    }
    // With no rivers bound, the caller gets a FAILED pong rather than an exception.
    if (opcuaRiverSendList.size() == 0) {
      String errMsg = _resources.getString("OpcuaRiverPing.no.rivers.available");
      _logger.error(errMsg);
      pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, errMsg);
      return;
    }

    // Since we got a ping for an OPCUA River name, we are simulating the case
    // when we get inputStream to send
    // So, we just do a simple "Ping" byte array to the corresponding river.
    String riverName = (String) pingMessage.getParams().get("river");
    if ((riverName == null) || (riverName.isEmpty())) {
      String errMsg = _resources.getString("OpcuaRiverPing.river.name.missing", "river");
      _logger.error(errMsg);
      pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, errMsg);
      return;
    }
    // The payload content does not matter. send() sees the PING content type and writes a single
    // PING data value instead of reading the stream.
    InputStream pingStream = new ByteArrayInputStream("Ping".getBytes(StandardCharsets.UTF_8));
    OpcuaRiverSendRequest request = new OpcuaRiverSendRequest(pingStream);
    request.setContentDescription("Ping");
    request.setContentDisposition("");
    request.setContentType(ContentCategory.PING.toString());
    // Stored before sending because the transfer status arrives later from another thread, and it
    // is matched by this transfer id.
    pingMessageMap.put(request.getTransferId(), pingMessage);
    try {
      sendPing(request, riverName);
    } catch (RiverException re) {
      String infoMsg = _resources.getString("OpcuaRiverPing.ping.sendPing.failure", re.getMessage(), "SEND FAILURE");
      pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, infoMsg);
      pingMessageMap.remove(request.getTransferId());
    }
  }

  /**
   * Call the river send operation from a matching river name.
   *
   * @param request
   *          the request to send.
   * @param riverName
   *          the river name to call in order to send data.
   * @throws RiverException
   *           thrown if the matching river fails to send the request.
   */
  private void sendPing(OpcuaRiverSendRequest request, String riverName) throws RiverException {
    // The first river whose name equals the requested name handles the ping.
    for (IOpcuaRiverSend river : opcuaRiverSendList) {
      if (river.getRiverName().equals(riverName)) {
        river.send(request);
        return;
      }
    }
    // finally, if the name did not match anything, respond with an error.
    List<String> validRiverNames = new ArrayList<>();
    for (IOpcuaRiverSend river : opcuaRiverSendList) {
      validRiverNames.add(river.getRiverName());
    }
    String errMsg = _resources.getString("OpcuaRiverPing.invalid.river.name", riverName,
            Arrays.toString(validRiverNames.toArray()));
    _logger.error(errMsg);
    IPingMessage pingMessage = pingMessageMap.get(request.getTransferId());
    pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, errMsg);
    pingMessageMap.remove(request.getTransferId());

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UUID getRouteId() {
    return routeId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRouteName() {
    return "OPCUA River Route";
  }

  /**
   * {@inheritDoc}
   * 
   * @return as description default param = "river" and can have values from
   *         available send river services
   */
  @Override
  public List<ParameterDescription> getParameterDescriptions() {
    // The possible values are the names of the rivers bound at the time of the call.
    List<ParameterDescription> paramDescs = new ArrayList<ParameterDescription>();
    ParameterDescription riverParam = new ParameterDescription("river", _resources.getString("OpcuaRiverPing.parameter.caption.name"),
            _resources.getString("OpcuaRiverPing.parameter.description.name"), true, Meta.Type.String);
    List<Object> riverNames = new ArrayList<Object>();
    for (IOpcuaRiverSend river : opcuaRiverSendList) {
      riverNames.add(river.getRiverName());
    }
    riverParam.setPossibleValues(riverNames);
    paramDescs.add(riverParam);
    return paramDescs;
  }

  /**
   * Creates a smart ping message object that is accepted by these
   * implementations.
   * 
   * @param params
   *          the parameters to attach to the ping message.
   * @param pongNotification
   *          the pong notification to attach to the ping message.
   * @return a new ping message object.
   */
  public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
    return new PingMessage(params, pongNotification);
  }
}
