/*
 * Wraps an Avro event record holding a header (event id, timestamp, name, tenant info with domain
 * id) and an event sub-record. createInstance first checks that shape, then converts the record to
 * JSON once and parses it into a Jackson tree. Both views are kept together and set only in the
 * constructor. Header getters read the JSON tree and throw RuntimeException on a wrong node type,
 * while schema-name and sub-record getters read the Avro record directly.
 */
package com.syratec.events.avro;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.dataservices.avro.AvroJsonConverter;
import com.syratec.dataservices.avro.Five9GenericAvroJsonConverter;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.avro.generic.GenericRecord;

@Slf4j
@EqualsAndHashCode
@ToString
public class Five9Event {

  public static final String HEADER_KEY = "header";
  public static final String TENANT_INFO_KEY = "tenant_info";
  public static final String DOMAIN_ID_KEY = "domain_id";
  public static final String EVENT_ID_KEY = "event_id";
  public static final String EVENT_TIMESTAMP_KEY = "event_timestamp";
  public static final String EVENT_NAME_KEY = "event_name";
  public static final String EVENT_KEY = "event";
  /**
   * Shared by all instances to parse the converter's JSON string in createInstance.
   */
  protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private GenericRecord five9EventRecord;
  private JsonNode five9EventNode;

  /**
   * Performs no validation, so the record and node passed in must describe the same event;
   * createInstance is the path that validates.
   */
  protected Five9Event(GenericRecord five9EventRecord, JsonNode five9EventNode) {
    this.five9EventRecord = five9EventRecord;
    this.five9EventNode = five9EventNode;
  }

  public static Five9Event createInstance(GenericRecord record) throws IOException, InvalidFive9EventException {
  // Runs before conversion so the converter never sees a null record or one lacking header, tenant
  // info or event; any failure propagates as InvalidFive9EventException.
  Five9EventValidator.isValid(record);
  // A new converter is built on each call from the record's own schema.
  Five9GenericAvroJsonConverter converter = new Five9GenericAvroJsonConverter(record.getSchema(), false,
      AvroJsonConverter.NamespaceInclusion.SHORT);
  String jsonString = converter.convert(record);
  JsonNode node = OBJECT_MAPPER.readTree(jsonString);
  return new Five9Event(record, node);
}

  private JsonNode getHeaderNode() {
    return five9EventNode.get(HEADER_KEY);
  }

  public Long getDomainId() {
    // Relies on validation having required tenant_info and domain_id; canConvertToLong is true
    // only for integral numeric nodes that fit in a long, so a textual node fails.
    JsonNode domainId = getHeaderNode().get(TENANT_INFO_KEY).get(DOMAIN_ID_KEY);
    if (!domainId.canConvertToLong()) {
      throw new RuntimeException("Invalid event- domainId is not a valid Long");
    }
    return domainId.asLong();
  }

  public String getEventId() {
    JsonNode eventIdNode = getHeaderNode().get(EVENT_ID_KEY);
    // Validation only checked that event_id is non-null, so its JSON type is enforced here; a
    // numeric node is rejected.
    if (!eventIdNode.isTextual()) {
      throw new RuntimeException("Invalid event- eventId is not a valid String");
    }
    return eventIdNode.asText();
  }


  public String getEventNameFromHeader() {
    JsonNode eventNameNode = getHeaderNode().get(EVENT_NAME_KEY);
    if (!eventNameNode.isTextual()) {
      throw new RuntimeException("Invalid event- eventName is not a valid String");
    }
    return eventNameNode.asText();
  }

  /**
   * The value is treated as epoch milliseconds, which getEventTimestampAsString depends on.
   */
  public Long getEventTimestampAsEpochMilli() {
    JsonNode eventTsNode = getHeaderNode().get(EVENT_TIMESTAMP_KEY);
    if (!eventTsNode.canConvertToLong()) {
      throw new RuntimeException("Invalid event - event timestamp is not a valid long value");
    }
    return eventTsNode.asLong();
  }

  /**
   * Interprets the timestamp in UTC with no offset in the output, e.g. 0 gives 1970-01-01T00:00:00
   * and 1500 gives 1970-01-01T00:00:01.5.
   */
  public String getEventTimestampAsString() {
    return LocalDateTime.
        ofInstant(Instant.ofEpochMilli(getEventTimestampAsEpochMilli()), ZoneOffset.UTC)
        .format(DateTimeFormatter.ISO_DATE_TIME);
  }

  public JsonNode getEventNode() {
    return five9EventNode.get(EVENT_KEY);
  }

  public JsonNode getFive9EventNode() {
    return five9EventNode;
  }

  /**
   * The group is the outer record's schema name, while getGroupEventName uses the inner event
   * record's schema name.
   */
  public String getEventGroup() {
    return five9EventRecord.getSchema().getName();
  }

  public GenericRecord getFive9EventRecord() {
    return five9EventRecord;
  }

  public GenericRecord getHeaderRecord() {
    return (GenericRecord) five9EventRecord.get(HEADER_KEY);
  }

  public String getGroupEventName() {
    return ((GenericRecord)five9EventRecord.get(EVENT_KEY)).getSchema().getName();
  }

  /**
   * Same result as getHeaderRecord.
   */
  public GenericRecord getHeader() {
    return getHeaderRecord();
  }

  public GenericRecord getEvent() {
    return (GenericRecord) getFive9EventRecord().get(EVENT_KEY);
  }

  /**
   * Checks the structure that the getters and the JSON conversion depend on, throwing at the first
   * missing or mistyped part.
   */
  static class Five9EventValidator {

    public static void isValid(GenericRecord record) throws InvalidFive9EventException {
      try {
        if (record == null) {
          throw new InvalidFive9EventException("Invalid event. Null Record");
        }

        Object header = record.get(HEADER_KEY);

        if (!(header instanceof GenericRecord)) {
          throw new InvalidFive9EventException("Invalid event. No header or invalid type");
        }

        GenericRecord headerRecord = (GenericRecord) header;

        // Only presence is checked here; the types of these three fields are enforced later by the
        // JSON getters.
        if (headerRecord.get(EVENT_ID_KEY) == null ||
            headerRecord.get(EVENT_TIMESTAMP_KEY) == null ||
            headerRecord.get(EVENT_NAME_KEY) == null) {
          throw new InvalidFive9EventException("Malformed header. Error in event_id/event_timestamp/event_name");
        }

        Object tenantInfo = headerRecord.get(TENANT_INFO_KEY);
        if (!(tenantInfo instanceof GenericRecord)) {
          throw new InvalidFive9EventException("Malformed header. Tenant info is null or invalid type");
        }

        GenericRecord tenantInfoRecord = (GenericRecord) tenantInfo;
        // instanceof also rejects null, and a domain id stored as an Integer fails too.
        if (!(tenantInfoRecord.get(DOMAIN_ID_KEY) instanceof Long)) {
          throw new InvalidFive9EventException("Malformed header. Domain id is null or invalid type");
        }

        Object event = record.get(EVENT_KEY);
        if (!(event instanceof GenericRecord)) {
          throw new InvalidFive9EventException("Malformed header. No field event or Malformed event.");
        }
      } catch (InvalidFive9EventException e) {
        log.error("InvalidFive9Event", e);
        throw e;
      }
    }
  }
}
