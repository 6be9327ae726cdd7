/*
 * Shows how a nested call event is read. record assembles a CallEvents record from a header and a
 * CallStarted body. The header carries tenant info, an id, a timestamp and a name. main hands that
 * record to Five9Event and prints what it extracts.
 */
package com.syratec.events.avro;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/** Builds an event as a caller would, reads it through Five9Event, then passes an invalid one. */
public class Five9EventExample {

  /**
   * domainId is typed Object so a caller can pass an Integer as well as a Long; the tests reuse
   * this helper to build malformed records.
   */
  static GenericRecord record(Object domainId, long timestamp) {
    // optionalLong and optionalString declare each field as a union of null and the type with a
    // null default, so these fields may hold null.
    Schema tenantInfo = SchemaBuilder.record("TenantInfo").fields().optionalLong("domain_id").endRecord();
    Schema header = SchemaBuilder.record("Header").fields().name("tenant_info").type(tenantInfo).noDefault()
        .optionalString("event_id").optionalLong("event_timestamp").optionalString("event_name").endRecord();
    Schema callStarted = SchemaBuilder.record("CallStarted").fields().requiredString("call_id").endRecord();
    Schema schema = SchemaBuilder.record("CallEvents").namespace("com.example").fields()
        .name("header").type(header).noDefault().name("event").type(callStarted).noDefault().endRecord();
    return new GenericRecordBuilder(schema)
        .set("header", new GenericRecordBuilder(header)
            .set("tenant_info", new GenericRecordBuilder(tenantInfo).set("domain_id", domainId).build())
            .set("event_id", "e-1").set("event_timestamp", timestamp).set("event_name", "CALL_STARTED").build())
        .set("event", new GenericRecordBuilder(callStarted).set("call_id", "c-42").build())
        .build();
  }

  public static void main(String[] args) throws Exception {
    Five9Event event = Five9Event.createInstance(record(131L, 1700000000123L));
    System.out.println("domainId: " + event.getDomainId() + ", eventId: " + event.getEventId()
        + ", eventName: " + event.getEventNameFromHeader());
    System.out.println("timestamp: " + event.getEventTimestampAsEpochMilli() + " = " + event.getEventTimestampAsString());
    System.out.println("eventGroup: " + event.getEventGroup() + ", groupEventName: " + event.getGroupEventName());
    System.out.println("event: " + event.getEventNode());
    try {
      // 131 is an int here, so domain_id holds an Integer instead of a Long, and createInstance is
      // expected to reject it with the exception caught below.
      Five9Event.createInstance(record(131, 0L));
    } catch (InvalidFive9EventException e) {
      System.out.println("invalid record: " + e.getMessage());
    }
  }
}
