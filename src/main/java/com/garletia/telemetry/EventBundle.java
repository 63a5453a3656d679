package com.garletia.telemetry;

import java.util.List;

/**
 * A EventBundle is the transmission unit that will collect several events and will send them to the
 * server. Its purpose is to avoid several HTTP posts to the server. A {@code SessionInformation} is
 * attached to the bundle.
 *
 */

public class EventBundle {

  private final SessionInformation session;
  private final List<Event> events;

  EventBundle(SessionInformation session, List<Event> events) {
    this.session = session;
    this.events = events;
    // An empty list fails construction, so callers must skip empty batches. The list is stored as
    // given, and putBack reads it later.
    if (events.size() < 1) {
      throw new IllegalArgumentException("EventBundle should have at least one event");
    }
  }

  public List<Event> events() {
    return events;
  }

  public SessionInformation session() {
    return session;
  }

}
