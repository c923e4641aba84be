package com.ge.dspmicro.opcuariver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.machinegateway.types.PDataCategory;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.opcua.server.api.IDataManager;
import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverConfig;
import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverSend;
import com.ge.dspmicro.opcuariver.send.api.OpcuaRiverSendRequest;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.IValidateRoute.ContentCategory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OPCUA River send implementation. Send requests are handled asynchronously:
 * each request is processed by an OpcuaClientTask that writes the data values
 * through the data manager of the configured OPC UA server and notifies the
 * registered callbacks of the transfer status.
 */
@Component(name = "com.ge.dspmicro.opcuariver.send", provide = {IOpcuaRiverSend.class, IRiverSend.class}, //
        designateFactory = OpcuaRiverSendImpl.OpcuaRiverConfiguration.class, // factory
        configurationPolicy = ConfigurationPolicy.require // configuration required
)
public class OpcuaRiverSendImpl implements IOpcuaRiverSend, IRiverSend {
  /** logger instance */
  protected static Logger _logger = LoggerFactory.getLogger(OpcuaRiverSendImpl.class);

  /** Resources object for nls messages. */
  private static OpcuaRiverResources _resources = OpcuaRiverResources.getInstance();
  
  /** threadPool for multi execution river sends requests services */
  private ExecutorService threadPool;
  /** securityUtils service **/
  private ISecurityUtils  securityUtils;

  /** The service configuration properties. */
  private OpcuaRiverConfigImpl opcuaRiverConfig;
  
  /** registered transfer status callbacks **/
  private Set<IRiverStatusCallback> callbacks = new CopyOnWriteArraySet<IRiverStatusCallback> ();

  /** Smart trigger of the source route. */
  private IValidateRoute opcuaRiverSenderRoute;
  
  // Data managers are keyed by getName(). opcuaDataManager is the entry whose name equals the
  // configured server name.
  private Map<String, IDataManager> opcuaDataManagerMap = new HashMap<>();
  
  private IDataManager opcuaDataManager;
  
  // Static, so that river instances of this class activating at the same time all find and share
  // one ping service instead of each registering their own.
  private static Object validateRouteLock = new Object() ;
  
  @Activate
  public void activate(ComponentContext ctx) {
    Dictionary<String,Object> origDictionary = ctx.getProperties();
    // One pool per activation. deactivate shuts it down, after which submit rejects new tasks.
    threadPool = Executors.newCachedThreadPool();
    
    if (origDictionary != null) {
      Hashtable<String, String> riverProps = new Hashtable<>();
      Enumeration<String> en = origDictionary.keys();
      while( en.hasMoreElements() ) {
        String key = en.nextElement();
        // Every configuration value is flattened to a String with toString().
        riverProps.put( key, origDictionary.get( key ).toString() );
      }
      opcuaRiverConfig = new OpcuaRiverConfigImpl( riverProps );
      registerPingService(ctx);
      // This is null if no data manager with that name is bound yet. addOpcuaDataManager resolves
      // it again when one arrives.
      opcuaDataManager = opcuaDataManagerMap.get(opcuaRiverConfig.getOpcuaServerName());
      String servicePid = (String) ctx.getProperties().get("service.pid");
      // The configuration's service.pid is bound to this bundle's location through the security
      // utilities.
      securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());
    }
    else {
      String message = _resources.getString("OpcuaRiverSendImpl.config.read.fail");
      _logger.error( message );
      throw new RiverException(message);
    }
  }

  /**
   * Service stop method.
   */
  @Deactivate
  public void deactivate(ComponentContext ctx) {
    if (callbacks != null) {
      callbacks.clear();
    }
    if (threadPool != null) {
      // shutdownNow interrupts tasks still running, so their transfers may never report a status.
      threadPool.shutdownNow();
    }
    try {
      // The shared ping service is found by its route name. A null filter matches all services, so
      // InvalidSyntaxException is not expected here.
      ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);

      if (pingServices != null) {
        for (ServiceReference<IValidateRoute> route : pingServices) {
          IValidateRoute service = ctx.getBundleContext().getService(route);
          if ((service != null) && "OPCUA River Route".equals(service.getRouteName())) {
            ((OpcuaRiverPing) service).removeOpcuaRiverSend(this);
            break;
          }
        }
      }

    } catch (InvalidSyntaxException e) {
    }
    // After this, getRiverName returns null.
    opcuaRiverConfig = null;
  }
  
  
  @Reference(type = '*')
  public void addOpcuaDataManager(IDataManager dataManager) {
    // The active manager is resolved again on every bind and unbind. The config check is needed
    // because binds can happen before activate.
    opcuaDataManagerMap.put(dataManager.getName(),dataManager);
    if (opcuaRiverConfig!=null)
      opcuaDataManager = opcuaDataManagerMap.get(opcuaRiverConfig.getOpcuaServerName());
  }

  public void removeOpcuaDataManager(IDataManager dataManager) {
    opcuaDataManagerMap.remove(dataManager.getName());
    if (opcuaRiverConfig!=null)
      opcuaDataManager = opcuaDataManagerMap.get(opcuaRiverConfig.getOpcuaServerName());
  }

  
  /**
   * if not yet registered, this method registers the PING service only one time.
   *
   * @param ctx
   *          the component context to activate.
   */
  private void registerPingService(ComponentContext ctx) {
    
    synchronized (validateRouteLock) {
      boolean pingServiceAvailable = false;
      try {
        // The existing ping service is looked up under the lock so the check and the later
        // registration happen together.
        ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);
        if (pingServices != null) {
          for (ServiceReference<IValidateRoute> route : pingServices) {
            IValidateRoute service = ctx.getBundleContext().getService(route);
            if ((service != null) && "OPCUA River Route".equals(service.getRouteName())) {
              ((OpcuaRiverPing) service).addOpcuaRiverSend(this);
              pingServiceAvailable = true;
              break;
            }
          }
        }
  
        // No ping service exists yet. One instance is registered both as the route and as a status
        // callback, so pings get their transfer results through transferStatusChange.
        if (!pingServiceAvailable) {
          OpcuaRiverPing pingService = new OpcuaRiverPing();
          pingService.addOpcuaRiverSend(this);
          ctx.getBundleContext().registerService(IValidateRoute.class, pingService, null);
          ctx.getBundleContext().registerService(IRiverStatusCallback.class, pingService, null);
        }
      } catch (InvalidSyntaxException e) {
      }
    }
  }
  
  
  @Override
  public IOpcuaRiverConfig getRiverConfig() {
    return opcuaRiverConfig;
  }

  @Override
  public UUID send(OpcuaRiverSendRequest request) {
    if (request == null) {
      String message = _resources.getString("OpcuaRiverSendImpl.param.null"); //$NON-NLS-1$
      throw new NullPointerException(message);
    } 
    List<PDataValue> values = null;

    //check if this is a ping request
    if( ContentCategory.PING.toString().equals(request.getContentType()) ) {
      //create a dummy PDataValue with a ping category
      values = new ArrayList<PDataValue>();
      PDataValue valuePing = new PDataValue();
      valuePing.setCategory(PDataCategory.PING);
      values.add(valuePing);
      
    } else {    
      // deserialize inputStream
      try {
        // A stream that cannot be read fails synchronously with a RiverException wrapping the
        // IOException.
        values = PDataUtil.deserializeDataValue(request.getStream());
      } catch (IOException e) {
        String message = _resources.getString("OpcuaRiverSendImpl.failed.to.write.stream", getRiverName());
        _logger.error( message, e );
        throw new RiverException(message, e);
      }
    
      // Need to send data
      if ( values == null || values.isEmpty()) {
        String message = _resources.getString("OpcuaRiverSendImpl.no.data.to.send", request.getTransferId().toString()); //$NON-NLS-1$
        _logger.error(message);
        throw new RiverException(message);
      }
    }
    
    // Save Items
    OpcuaClientTask task = new OpcuaClientTask(opcuaDataManager, callbacks, values, request.getTransferId(), getRiverName());
    threadPool.submit(task);

    // Returns before the write finishes. The result comes only through the callbacks, keyed by
    // this id.
    return request.getTransferId();
  }
  
  /**
   * DS method to inject add all provided callback
   *
   * @param callback an intermediate object waiting for the transfer status change from OPCUA
   */
  @Reference(type = '*')
  public void addRiverStatusCallback(IRiverStatusCallback callback) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(_resources.getString("OpcuaRiverSendImpl.callback.added"));
    }
    synchronized (callbacks) {
      callbacks.add(callback);
    }
  }
  
  /**
   * DS method to remove all provided callback
   *
   * @param callback an intermediate object waiting for the transfer status change from OPCUA
   */
  public void removeRiverStatusCallback(IRiverStatusCallback callback) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(_resources.getString("OpcuaRiverSendImpl.callback.removed"));
    }
    synchronized (callbacks) {
      callbacks.remove(callback);
    }
  }
  
  /**
   * DS method to inject the source route for smart routing lookup
   * @param validateRoute
   */
  
  @Reference(type = '*')
  public void addValidateRoute(IValidateRoute validateRoute) {
    // Only the route named "OPCUA River Route" is kept. A later bind replaces an earlier one.
    if ("OPCUA River Route".equals(validateRoute.getRouteName())) {
      opcuaRiverSenderRoute = validateRoute;
    }
  }

  /**
   * DS method to remove source route from the smart routing lookup
   * @param validateRoute
   */
  public void removeValidateRoute(IValidateRoute validateRoute) {
    // Unbinding any route with this name clears the stored route.
    if ("OPCUA River Route".equals(validateRoute.getRouteName())) {
      opcuaRiverSenderRoute = null;
    }
  }
  
  /**
   * DS method to bind the security utilities service.
   *
   * @param securityUtils
   */
  @Reference
  public void setSecurityUtils(ISecurityUtils securityUtils) {
    this.securityUtils = securityUtils;
  }

  /**
   * DS method to unbind the security utilities service.
   */
  public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
    this.securityUtils = null;
  }

  @Override
  public UUID getRiverId() {
    //No river UUID is available
    return null;
  }

  @Override
  public String getRiverName() {
    return opcuaRiverConfig == null ? null : opcuaRiverConfig.getName();
  }

  @Override
  public IValidateRoute getValidateRoute() {
    return opcuaRiverSenderRoute;
  }

  @Override
  public UUID transfer(InputStream data, Map<String, String> properties) {
    if (_logger.isDebugEnabled()) {
      String debugPrint = "\nTransfer request properties: ";
      if (properties == null) {
        debugPrint += "null";
      } else {
        for (String key : properties.keySet()) {
          debugPrint += "\n" + key + "=" + properties.get(key);
        }
      }
      _logger.debug(debugPrint);
    }
    OpcuaRiverSendRequest request = new OpcuaRiverSendRequest(data);
    // Empty property values are skipped, so the request keeps whatever defaults it already has.
    if (properties != null) {
      String value = properties.get("contentType");
      if (value != null && value.length() > 0) {
        request.setContentType(value);
      }
  
      value = properties.get("contentDisposition");
      if (value != null && value.length() > 0) {
        request.setContentDisposition(value);
      }
  
      value = properties.get("contentDescription");
      if (value != null && value.length() > 0) {
        request.setContentDescription(value);
      }
    }
    return send(request);
  }  

  /**
   * OpcuaClientTask writes the data values of one send request and notifies
   * the callbacks of the resulting transfer status.
   **/
  static class OpcuaClientTask implements Runnable {

    private List<PDataValue> dataValueList;
    private IDataManager opcuaDataManager;
    private Set<IRiverStatusCallback> callbacks;
    private UUID transferId;
    private String riverName;

    /**
     * OpcuaClientTask constructor
     * @param opcuaDataManager the data manager of the OPC UA server to write to
     * @param callbacks the callbacks to be notified upon completion of the thread
     * @param dataValueList the data values to write
     * @param transferId the UUID for tracking the data
     * @param riverName the name of the sending river
     */
    public OpcuaClientTask(IDataManager opcuaDataManager, Set<IRiverStatusCallback> callbacks, List<PDataValue> dataValueList, UUID transferId, String riverName) {
      this.dataValueList = dataValueList;
      this.opcuaDataManager = opcuaDataManager;
      this.transferId = transferId;
      this.riverName = riverName;
      this.callbacks = callbacks;
    }

    /**
     * Writes the data values through the data manager and notifies all
     * callbacks with the transfer status for the transferId.
     */
    @Override
    public void run() {
      try {

        // One Boolean is expected per data value. A null list, or a list of a different size, is
        // treated as failure.
        List<Boolean> result = opcuaDataManager.createDataValue(dataValueList);
        
        try {

          TransferStatus transferStatus;
          if (result!=null && result.size() == dataValueList.size()) {
            
            // Success requires every entry to be true. One false turns the whole transfer into
            // status -1.
            boolean allCompleted = true;
            for (int i=0; i<result.size(); i++) {
              allCompleted = allCompleted && result.get(i);
            }
            
            if (allCompleted) {
              String message = _resources.getString("OpcuaRiverSendImpl.transfer.completed");
              // Status 1 means success and -1 means failure. OpcuaRiverPing treats any code of
              // zero or more as success.
              transferStatus = new TransferStatus(transferId, riverName, 1, message);
              _logger.info(message);
            }
            else {
              String message = _resources.getString("OpcuaRiverSendImpl.transfer.completed.with.error");
              transferStatus = new TransferStatus(transferId, riverName, -1, message);
              _logger.error(message);
            }            
          }
          else {
            String message = _resources.getString("OpcuaRiverSendImpl.transfer.completed.with.error");
            transferStatus = new TransferStatus(transferId, riverName, -1, message);
            _logger.error(message);
          }
          
          //notify all registered callbacks
          for (IRiverStatusCallback callback: callbacks) {
            callback.transferStatusChange(transferStatus);
          }

        } catch (Exception ce) {
          _logger.error(_resources.getString("OpcuaClientTask.callback.completed.error"), ce);
        }
      } catch (Exception e) {
          
        //execute callback passing the failure
        String message = _resources.getString("OpcuaRiverSendImpl.transfer.failed");
        TransferStatus transferStatus = new TransferStatus(transferId, riverName, -1, message);

        _logger.error( message, e );

        for (IRiverStatusCallback callback: callbacks) {
          callback.transferStatusChange(transferStatus);
        }
        
      }
    }

  }
  
  /**
   * Configuration
   */
  
  @Meta.OCD( //
          name = "%opcuaRiverSend.name", // key for value in properties file
          localization = "OSGI-INF/l10n/bundle" // properties file for name
  )
  interface OpcuaRiverConfiguration {

    /**
     * Declared required with an empty default. An empty river name makes OpcuaRiverConfigImpl
     * throw.
     */
    @Meta.AD( //
            name = "%riverName.name", // key for value in properties file
            description = "%riverName.description", // key for value in properties file
            id = IOpcuaRiverConfig.PROPKEY_RIVER_NAME, // property key into the Dictionary
            required = true, deflt = "")
    String riverName();

    /**
     * An empty server name is only logged. The river then has no data manager, and its transfers
     * report failure.
     */
    @Meta.AD( //
            name = "%opcuaServerName.name", // key for value in properties file
            description = "%opcuaServerName.description", // key for value in properties file
            id = IOpcuaRiverConfig.PROPKEY_OPCUA_SERVER_NAME, // property key into the Dictionary
            required = true, deflt = "")
    String opcuaServerName();
    
  }
}
