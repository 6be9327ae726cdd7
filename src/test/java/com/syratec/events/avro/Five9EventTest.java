/*
 * Checks Five9Event against records built by the example helper. One test reads every accessor and
 * compares instances built from equal and differing records. The other feeds the validator one
 * malformed record per rule and matches the exact message. Each broken record starts from a valid
 * one with a single part changed, so a failure points to one check.
 */
package com.syratec.events.avro;

import static com.syratec.events.avro.Five9EventExample.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.apache.avro.generic.GenericRecord;
import org.junit.Test;

public class Five9EventTest {

  @Test
  public void createInstanceReadsUnionTypedHeaderAndEvent() throws Exception {
    GenericRecord record = record(131L, 1500L);
    Five9Event event = Five9Event.createInstance(record);

    assertEquals(Long.valueOf(131L), event.getDomainId());
    assertEquals("e-1", event.getEventId());
    assertEquals("CALL_STARTED", event.getEventNameFromHeader());
    assertEquals(Long.valueOf(1500L), event.getEventTimestampAsEpochMilli());
    // 1500 ms after the epoch renders with a trimmed .5 fraction, while zero drops the fraction
    // altogether.
    assertEquals("1970-01-01T00:00:01.5", event.getEventTimestampAsString());
    assertEquals("1970-01-01T00:00:00", Five9Event.createInstance(record(131L, 0L)).getEventTimestampAsString());
    assertEquals("c-42", event.getEventNode().get("call_id").asText());
    // Group and event names come from schema names: the outer record's CallEvents and the body
    // record's CallStarted.
    assertEquals("CallEvents", event.getEventGroup());
    assertEquals("CallStarted", event.getGroupEventName());
    // assertSame requires the instance to keep the very header and event objects it was given.
    assertSame(record.get("header"), event.getHeader());
    assertSame(record.get("event"), event.getEvent());

    Five9Event same = Five9Event.createInstance(record(131L, 1500L));
    assertEquals(event, same);
    assertEquals(event.hashCode(), same.hashCode());
    assertEquals(event.toString(), same.toString());
    // Only the domain id differs, so equality has to take that value into account.
    assertNotEquals(event, Five9Event.createInstance(record(7L, 1500L)));
  }

  @Test
  public void validatorRejectsEachMalformedPartWithItsMessage() {
    assertRejected(null, "Invalid event. Null Record");
    // The inner CallStarted record has no header field, so it serves as a record of the wrong
    // shape.
    assertRejected((GenericRecord) record(131L, 0L).get("event"), "Invalid event. No header or invalid type");
    for (String field : new String[] {"event_id", "event_timestamp", "event_name", "tenant_info"}) {
      GenericRecord record = record(131L, 0L);
      ((GenericRecord) record.get("header")).put(field, null);
      assertRejected(record, field.equals("tenant_info") ? "Malformed header. Tenant info is null or invalid type"
          : "Malformed header. Error in event_id/event_timestamp/event_name");
    }
    assertRejected(record(131, 0L), "Malformed header. Domain id is null or invalid type");
    GenericRecord noEvent = record(131L, 0L);
    noEvent.put("event", null);
    assertRejected(noEvent, "Malformed header. No field event or Malformed event.");
  }

  private static void assertRejected(GenericRecord record, String message) {
    // assertThrows returns the thrown exception, so its message is checked as well as its type.
    assertEquals(message, assertThrows(InvalidFive9EventException.class,
        () -> Five9Event.createInstance(record)).getMessage());
  }
}
