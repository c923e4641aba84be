package com.ge.dspmicro.opcuariver.send.api;

import java.io.InputStream;
import java.util.UUID;

/**
 * A request to send the data of a stream through an OPCUA River.
 */
public class OpcuaRiverSendRequest {

  /** The data to send. */
  private final InputStream stream;

  /** The transfer id, fixed at construction. */
  private final UUID transferId = UUID.randomUUID();

  /** The content type. */
  private String contentType;

  /** The content disposition. */
  private String contentDisposition;

  /** The content description. */
  private String contentDescription;

  /**
   * @param stream the data to send.
   */
  public OpcuaRiverSendRequest(InputStream stream) {
    this.stream = stream;
  }

  /**
   * @return the data to send.
   */
  public InputStream getStream() {
    return stream;
  }

  /**
   * @return the transfer id.
   */
  public UUID getTransferId() {
    return transferId;
  }

  /**
   * @return the content type.
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * @param contentType the content type.
   */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * @param contentDisposition the content disposition.
   */
  public void setContentDisposition(String contentDisposition) {
    this.contentDisposition = contentDisposition;
  }

  /**
   * @param contentDescription the content description.
   */
  public void setContentDescription(String contentDescription) {
    this.contentDescription = contentDescription;
  }
}
