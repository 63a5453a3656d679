/*
 * Holds one event's time stamp, type and payload in final fields; type and payload are read
 * publicly, the time stamp only within the package.
 */
package com.garletia.telemetry;

import java.time.Instant;

public class Event {

  private final Instant timeStamp;
  private final String type;
  private final Object data;

  Event(Instant timeStamp, String type, Object data) {
    this.timeStamp = timeStamp;
    this.type = type;
    this.data = data;
  }


  Instant timeStamp() {
    return timeStamp;
  }

  public String type() {
    return type;
  }

  public Object data() {
    return data;
  }
}
