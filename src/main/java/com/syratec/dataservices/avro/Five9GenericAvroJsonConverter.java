/*
 * Turns an Avro generic record into a JSON string by walking the value and its schema together.
 * convert starts toJson at the root schema, and toJson recurses through records, maps, arrays and
 * unions to build a Jackson tree, which the shared ObjectMapper then serializes. The two settings
 * fixed at construction only matter at union branches: they decide whether a value is wrapped and
 * how the wrapper key names its branch.
 */
package com.syratec.dataservices.avro;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;

/** Writes a record as JSON; with unionTypes, a union's value is keyed by its branch's type name. */
public class Five9GenericAvroJsonConverter extends AvroJsonConverter {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final Schema schema;
  private final boolean unionTypes;
  private final NamespaceInclusion namespaceInclusion;

  public Five9GenericAvroJsonConverter(Schema schema, boolean unionTypes, NamespaceInclusion namespaceInclusion) {
    this.schema = schema;
    this.unionTypes = unionTypes;
    this.namespaceInclusion = namespaceInclusion;
  }

  public String convert(GenericRecord record) throws IOException {
    return OBJECT_MAPPER.writeValueAsString(toJson(record, schema));
  }

  private JsonNode toJson(Object value, Schema schema) {
    switch (schema.getType()) {
      case RECORD:
        ObjectNode record = OBJECT_MAPPER.createObjectNode();
        for (Schema.Field field : schema.getFields()) {
          // Values are read by field position, so the record must follow this schema's layout; the
          // field's own schema, possibly a union, drives the recursive call.
          record.set(field.name(), toJson(((GenericRecord) value).get(field.pos()), field.schema()));
        }
        return record;
      case MAP:
        ObjectNode map = OBJECT_MAPPER.createObjectNode();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
          // Keys pass through toString, so Utf8 and String keys give the same JSON name, and keys
          // with equal text replace one another.
          map.set(entry.getKey().toString(), toJson(entry.getValue(), schema.getValueType()));
        }
        return map;
      case ARRAY:
        ArrayNode array = OBJECT_MAPPER.createArrayNode();
        for (Object item : (Collection<?>) value) {
          array.add(toJson(item, schema.getElementType()));
        }
        return array;
      case UNION:
        // resolveUnion returns the index of the branch matching the value, e.g. "hi" in
        // ["null","string"] gives 1, the string schema.
        Schema branch = schema.getTypes().get(GenericData.get().resolveUnion(schema, value));
        JsonNode node = toJson(value, branch);
        // A null value stays a bare JSON null even when wrapping is on, since its branch is the
        // null type.
        if (!unionTypes || value == null) {
          return node;
        }
        // FULL gives com.example.State and SHORT gives State; a primitive branch is named string,
        // long and so on either way.
        String typeName = namespaceInclusion == NamespaceInclusion.FULL ? branch.getFullName() : branch.getName();
        return OBJECT_MAPPER.createObjectNode().set(typeName, node);
      case ENUM:
      case STRING:
        return TextNode.valueOf(value.toString());
      case BYTES:
      case FIXED:
        // Avro's JSON encoding: each byte becomes the character of the same code, 0 to 255.
        ByteBuffer bytes = value instanceof GenericFixed
            ? ByteBuffer.wrap(((GenericFixed) value).bytes()) : ((ByteBuffer) value).duplicate();
        return TextNode.valueOf(StandardCharsets.ISO_8859_1.decode(bytes).toString());
      default:
        // Numbers, booleans and null land here and go through Jackson's own conversion, e.g.
        // Integer 7 becomes 7 and Double 1.5 becomes 1.5.
        return OBJECT_MAPPER.valueToTree(value);
    }
  }
}
