package com.zendeno.agent;

/**
 * The agent's settings from system properties.
 */
interface Settings {

    /** Port of the agent's own JMX server; 0 puts the controller MBean on the platform server. */
    int JMX_SERVER_PORT = Integer.getInteger("zendeno.jmxServerPort", 0).intValue();

    /** Password file of the agent's own JMX server; empty for none. */
    String JMX_PASSWORD_FILE = System.getProperty("zendeno.jmxPasswordFile", "");

    /** Seconds before the controller MBean is registered; 0 registers it in Agent.init(). */
    int MBEAN_DELAY = Integer.getInteger("zendeno.mbeanDelay", 0).intValue();
}
