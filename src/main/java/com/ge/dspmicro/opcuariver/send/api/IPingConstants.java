package com.ge.dspmicro.opcuariver.send.api;

/**
 * Marks the ping service of the OPCUA Rivers.
 */
public interface IPingConstants {
}
