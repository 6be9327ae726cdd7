package com.syratec.dataservices.avro;

import static com.syratec.dataservices.avro.AvroJsonConverter.NamespaceInclusion.FULL;
import static com.syratec.dataservices.avro.AvroJsonConverter.NamespaceInclusion.SHORT;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.junit.Test;

public class Five9GenericAvroJsonConverterTest {

  private static final Schema SCHEMA = new Schema.Parser().parse("""
      {"type": "record", "name": "Call", "namespace": "com.example", "fields": [
        {"name": "agent", "type": {"type": "record", "name": "Agent", "fields": [{"name": "id", "type": "int"}]}},
        {"name": "tags", "type": {"type": "array", "items": "string"}},
        {"name": "scores", "type": {"type": "map", "values": "double"}},
        {"name": "raw", "type": "bytes"},
        {"name": "state", "type": ["null", {"type": "enum", "name": "State", "symbols": ["RINGING", "ANSWERED"]}]},
        {"name": "note", "type": ["null", "string"]},
        {"name": "ended", "type": ["null", "boolean"]}]}""");

  @Test
  public void convertWritesEachTypeAndUnionsBareOrWrapped() throws Exception {
    GenericRecord agent = new GenericData.Record(SCHEMA.getField("agent").schema());
    agent.put("id", 7);
    GenericRecord call = new GenericData.Record(SCHEMA);
    call.put("agent", agent);
    call.put("tags", List.of("a", "b"));
    call.put("scores", Map.of("x", 1.5));
    call.put("raw", ByteBuffer.wrap(new byte[] {0, 'A', (byte) 255}));
    call.put("state", new GenericData.EnumSymbol(SCHEMA.getField("state").schema().getTypes().get(1), "ANSWERED"));
    call.put("note", "hi");

    String json = "{\"agent\":{\"id\":7},\"tags\":[\"a\",\"b\"],\"scores\":{\"x\":1.5},\"raw\":\"\\u0000A\u00ff\","
        + "\"state\":%s,\"note\":%s,\"ended\":null}";
    assertEquals(String.format(json, "\"ANSWERED\"", "\"hi\""),
        new Five9GenericAvroJsonConverter(SCHEMA, false, SHORT).convert(call));
    assertEquals(String.format(json, "{\"com.example.State\":\"ANSWERED\"}", "{\"string\":\"hi\"}"),
        new Five9GenericAvroJsonConverter(SCHEMA, true, FULL).convert(call));
    assertEquals(String.format(json, "{\"State\":\"ANSWERED\"}", "{\"string\":\"hi\"}"),
        new Five9GenericAvroJsonConverter(SCHEMA, true, SHORT).convert(call));
  }
}
