/*
 * Lists the client kinds that the client factory can build.
 */
package com.tridium.mqttClientDriver.util;

public enum SupportedClientEnum
{
    PAHO,
    TEST_CLIENT;
}
