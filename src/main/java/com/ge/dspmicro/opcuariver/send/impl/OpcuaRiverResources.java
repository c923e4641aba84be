package com.ge.dspmicro.opcuariver.send.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The nls messages of the OPCUA Rivers, from messages.properties beside this class.
 */
public class OpcuaRiverResources {
  /** The one instance. */
  private static final OpcuaRiverResources INSTANCE = new OpcuaRiverResources();

  /** The messages. */
  private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.opcuariver.send.impl.messages",
          Locale.getDefault(), OpcuaRiverResources.class.getClassLoader());

  /**
   * @return the one instance.
   */
  public static OpcuaRiverResources getInstance() {
    return INSTANCE;
  }

  /**
   * @param key the message key.
   * @param args the arguments of the message.
   * @return the message, formatted with its arguments.
   */
  public String getString(String key, Object... args) {
    return MessageFormat.format(bundle.getString(key), args);
  }
}
