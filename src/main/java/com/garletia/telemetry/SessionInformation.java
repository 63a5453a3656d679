/*
 * Carries the user, device, product, platform and session identifiers attached to a bundle; all
 * fields are final, so a change such as a new user id means building a new instance with the other
 * values copied over.
 */
package com.garletia.telemetry;

public class SessionInformation {

  private final String id;
  private final String osName;
  private final String osVersion;
  private final String javaVersion;
  private final String productName;
  private final String productVersion;
  private final String deviceId;
  private final String sessionId;

  /**
   * Fills OS name, OS version and Java version from system properties and uses the current epoch
   * milliseconds as the session id, so two instances built in the same millisecond share one id.
   */
  public SessionInformation(String id, String productName, String productVersion, String deviceId) {
    this(id, System.getProperty("os.name"), System.getProperty("os.version"),
        System.getProperty("java.version"),
        productName, productVersion,
        deviceId, Long.toString(System.currentTimeMillis()));
  }

  public SessionInformation(String id, String osName, String osVersion, String javaVersion,
                            String productName, String productVersion, String deviceId, String sessionId) {
    this.id = id;
    this.osName = osName;
    this.osVersion = osVersion;
    this.javaVersion = javaVersion;
    this.productName = productName;
    this.productVersion = productVersion;
    this.deviceId = deviceId;
    this.sessionId = sessionId;
  }

  public String id() {
    return id;
  }

  public String osName() {
    return osName;
  }

  public String osVersion() {
    return osVersion;
  }

  public String javaVersion() {
    return javaVersion;
  }

  public String productName() {
    return productName;
  }

  public String productVersion() {
    return productVersion;
  }

  public String deviceId() {
    return deviceId;
  }

  public String sessionId() {
    return sessionId;
  }
}
